package unnamed

import com.google.android.gms.auth.api.proxy.ProxyResponse

/** Receives the response of a proxied request. */
abstract class ProxyCallback {
    /**
     * Receives the response of the proxied request once it arrives.
     */
    abstract fun handleResponse(proxyResponse: ProxyResponse)
}
