package com.nortavia.app

import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs block() and delivers the Long result to JS via
 * callbackName(json) on the main thread, if callbackName is a function.
 * Result envelope: { "v": number } on success, { "e": string } on failure.
 */
internal suspend fun MainActivity.asyncBridgeLong(
    callbackName: String,
    block: () -> Long
) {
    // A Long always prints as plain digits with an optional minus sign, so it is valid JSON
    // without quoting or escaping.
    val envelope = try {
        val v = block()
        """{"v":$v}"""
    } catch (e: Exception) {
        // JSONObject quotes and escapes the message; a null message becomes "Unknown error".
        JSONObject().put("e", e.message ?: "Unknown error").toString()
    }
    withContext(Dispatchers.Main) {
        callJavaScript("if(typeof ${callbackName}==='function'){${callbackName}(${envelope});}")
    }
}
