/*
 * Escapes the result through the bridge, then passes it to the named JavaScript function if one is
 * defined.
 */
package com.nortavia.app

internal fun httpRequestCallback(bridge: AndroidCloudSyncBridge, result: String, callbackName: String) {
    val escapedResult = bridge.escapeForJsCallback(result)
    bridge.callJavaScript(
        "if(typeof $callbackName === 'function') { $callbackName($escapedResult); }"
    )
}
