package com.nortavia.app

internal fun loadCredentialsCallback(json: String, bridge: AndroidCloudSyncBridge, callbackName: String) {
    // Drop NUL characters and escape U+2028/U+2029, which are not valid inside JS source
    val safe = json
        .replace("\u0000", "")
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029")

    // The JSON is spliced in as the argument expression; absent callbacks are skipped.
    bridge.callJavaScript("if(typeof $callbackName==='function'){$callbackName($safe);}")
}
