package com.nortavia.app

import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs block() and delivers the String result to JS via
 * callbackName(json) on the main thread, if callbackName is a function.
 * Result envelope: { "v": string } on success, { "e": string } on failure.
 */
internal suspend fun MainActivity.asyncBridgeString(
    callbackName: String,
    block: () -> String
) {
    val envelope = try {
        val v = block()
        JSONObject().put("v", v).toString()
    } catch (e: Exception) {
        JSONObject().put("e", e.message ?: "Unknown error").toString()
    }
    withContext(Dispatchers.Main) {
        // U+2028 and U+2029 are legal inside JSON strings but end a line in older JavaScript
        // source, so they are escaped; NUL characters are removed.
        val escaped = envelope
            .replace("\u0000", "")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
        callJavaScript("if(typeof ${callbackName}==='function'){${callbackName}(${escaped});}")
    }
}
