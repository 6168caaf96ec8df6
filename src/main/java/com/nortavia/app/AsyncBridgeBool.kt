package com.nortavia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Boolean-only version of asyncBridge.
 * Result is delivered as {"v": true} or {"v": false} to the JS callback.
 * Error as {"e": "message"}.
 */
internal suspend fun MainActivity.asyncBridgeBool(
    block: () -> Boolean,
    callbackName: String
) {
    // The result is always one JSON object, so the callback can tell a value from an error by its
    // key.
    val result = try {
        val value = block()
        """{"v":${value.toString()}}"""
    } catch (e: Exception) {
        // JSONObject escapes the message, so quotes in it cannot break the script; a null message
        // gets a fixed text.
        JSONObject().put("e", e.message ?: "Unknown error").toString()
    }
    withContext(Dispatchers.Main) {
        // The typeof check skips the call when no such function is defined.
        callJavaScript("if(typeof $callbackName==='function'){$callbackName($result);}")
    }
}
