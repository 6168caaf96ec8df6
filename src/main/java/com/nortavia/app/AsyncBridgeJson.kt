package com.nortavia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Execute a bridge operation and deliver the result
 * to the named JS callback on the main thread.
 * Result is wrapped as {"v": <original>} to distinguish from error {"e": "..."}
 */
internal suspend fun MainActivity.asyncBridgeJson(
    block: () -> String,
    callbackName: String
) {
    val result = try {
        // The value is inserted unquoted, so block must return valid JSON text, or the callback
        // script will not parse.
        val value = block()
        """{"v":$value}"""
    } catch (e: Exception) {
        JSONObject().put("e", e.message ?: "Unknown error").toString()
    }
    // Cleaning runs on the wrapped result, so error text is covered too. Raw U+2028/U+2029 end a
    // line in older JavaScript source.
    withContext(Dispatchers.Main) {
        // Strip NUL characters and escape the U+2028/U+2029 line separators
        val sanitized = result
            .replace("\u0000", "")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
        callJavaScript("if(typeof $callbackName==='function'){$callbackName($sanitized);}")
    }
}
