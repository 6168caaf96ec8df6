package com.nortavia.app

/**
 * Notify JS of upload progress via evaluateJavascript().
 * JS callback: window[jsCallbackName](progress, bytesUploaded, total)
 */
internal fun MainActivity.notifyUploadProgress(
    jsCallbackName: String,
    progress: Int,
    bytesUploaded: Long,
    total: Long
) {
    // An empty name falls back to the default callback; the window guard skips the call without
    // error when the page has not defined it.
    val callback = jsCallbackName.ifEmpty { "onLargeFileUploadProgress" }
    // evaluateJavascript has to be called on the UI thread, so callers must already be there.
    webView.evaluateJavascript(
        "if(window.$callback) { window.$callback($progress, $bytesUploaded, $total); }",
        null
    )
}
