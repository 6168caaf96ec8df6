/*
 * Routes a proxy response by type. Type 0 builds a Status from the response's status code so
 * TaskUtil completes the TaskCompletionSource with the response or an API exception. Any other
 * type wraps the response in a ProxyResultWrapper and passes it to a TaskResultSink.
 */
package unnamed;

import com.google.android.gms.auth.api.proxy.ProxyResponse;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class ProxyResponseAdapter extends ProxyCallback {
   public final int type;
   public final Object target;

   public ProxyResponseAdapter(int type, Object target) {
      this.type = type;
      this.target = target;
   }

   @Override
   public final void handleResponse(ProxyResponse proxyResponse) {
     switch (this.type) {
     case 0:
       TaskUtil.setResultOrApiException(new Status(proxyResponse.googlePlayServicesStatusCode), proxyResponse, ((TaskCompletionSource<ProxyResponse>) this.target));
       return;
     default:
       ((TaskResultSink) this.target).setResult(new ProxyResultWrapper(proxyResponse));
     }
   }
}
