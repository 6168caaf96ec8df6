/* Stand-in for Play services' TaskUtil (not served here): completes a task from a status. */
package com.google.android.gms.common.api.internal

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource

object TaskUtil {
    @JvmStatic
    fun <T> setResultOrApiException(status: Status, result: T, source: TaskCompletionSource<T>) {
        if (status.isSuccess) source.setResult(result) else source.setException(ApiException(status))
    }
}
