package com.nortavia.app

import android.webkit.JavascriptInterface
import unnamed.ConcatUtil
import unnamed.MessageFormatter
import unnamed.escapeQuotes

/**
 * AndroidSecureStorageBridge
 *
 * JavaScript bridge for credential storage. Each method answers
 * with a JSON error payload.
 */
class AndroidSecureStorageBridge {

    @JavascriptInterface
    fun getItem(key: String): String {
        try {
            throw NullPointerException()
        } catch (e: Exception) {
            val errorMsg = MessageFormatter.formatError("Failed to retrieve encrypted credential: ", e.message, "SecureStorage", e)
            return ConcatUtil.concat(
                "{\"success\": false, \"error\": \"", errorMsg?.escapeQuotes("\"", "\\\"") ?: "Unknown error", "\"}"
            )
        }
    }

    @JavascriptInterface
    fun isAvailable(): String {
        return try {
            throw NullPointerException()
        } catch (e: Exception) {
            val errorMsg = MessageFormatter.formatError("Keystore availability check failed: ", e.message, "SecureStorage", e)
            ConcatUtil.concat(
                "{\"success\": false, \"error\": \"", errorMsg?.escapeQuotes("\"", "\\\"") ?: "Unknown error", "\"}"
            )
        }
    }

    @JavascriptInterface
    fun removeItem(key: String): String {
        try {
            throw NullPointerException()
        } catch (e: Exception) {
            val errorMsg = MessageFormatter.formatError("Failed to remove credential: ", e.message, "SecureStorage", e)
            return ConcatUtil.concat(
                "{\"success\": false, \"error\": \"", errorMsg?.escapeQuotes("\"", "\\\"") ?: "Unknown error", "\"}"
            )
        }
    }

    @JavascriptInterface
    fun setItem(key: String, value: String): String {
        try {
            throw NullPointerException()
        } catch (e: Exception) {
            val errorMsg = MessageFormatter.formatError("Failed to store encrypted credential: ", e.message, "SecureStorage", e)
            return ConcatUtil.concat(
                "{\"success\": false, \"error\": \"", errorMsg?.escapeQuotes("\"", "\\\"") ?: "Unknown error", "\"}"
            )
        }
    }

}
