/*
 * Invokes the named JavaScript function with the JSON, when that function exists.
 */
package com.nortavia.app

internal fun saveSyncStateCallback(bridge: AndroidCloudSyncBridge, callbackName: String, json: String) {
    bridge.callJavaScript("if(typeof $callbackName==='function'){$callbackName($json);}")
}
