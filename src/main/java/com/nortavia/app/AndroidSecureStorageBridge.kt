/*
 * Each JavaScript-callable method performs one read, write, removal or key check and answers a
 * hand-built JSON string. The read, write and removal methods open the encrypted preferences anew
 * through prefs(). Any exception from a step is turned into a message by
 * MessageFormatter.formatError and passed through escapeQuotes before it is placed inside a quoted
 * error field. No state is kept between calls except the Context.
 */
package com.nortavia.app

import android.content.Context
import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.json.JSONObject
import unnamed.ConcatUtil
import unnamed.MessageFormatter
import unnamed.escapeQuotes

/**
 * AndroidSecureStorageBridge
 *
 * JavaScript bridge for credential storage: the page's items are kept in an
 * EncryptedSharedPreferences file of their own, under the MasterKeys AES256-GCM key.
 * Each method answers a JSON payload; a keystore or decryption failure answers its error.
 */
class AndroidSecureStorageBridge(private val context: Context) {

    companion object {
        private const val PREFS_NAME = "nortavia_secure_storage"
    }

    /**
     * Builds a new EncryptedSharedPreferences instance on every call instead of caching one, so
     * MasterKeys.getOrCreate runs again each time; a keystore or decryption failure is thrown into
     * the caller's catch block.
     */
    private fun prefs(): SharedPreferences = EncryptedSharedPreferences.create(
        PREFS_NAME,
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    @JavascriptInterface
    fun getItem(key: String): String {
        try {
            val value = prefs().getString(key, null)
            // A missing key yields a JSON null, while a stored string is quoted and escaped by
            // JSONObject.quote; for example, a stored a"b becomes "value": "a\"b".
            return ConcatUtil.concat("{\"success\": true, \"value\": ", value?.let { JSONObject.quote(it) } ?: "null", "}")
        } catch (e: Exception) {
            val errorMsg = MessageFormatter.formatError("Failed to retrieve encrypted credential: ", e.message, "SecureStorage", e)
            // If formatError returns null, the literal Unknown error is used; otherwise
            // escapeQuotes is given the double quote and its backslash-escaped form, so the
            // message can sit inside the quoted error string.
            return ConcatUtil.concat(
                "{\"success\": false, \"error\": \"", errorMsg?.escapeQuotes("\"", "\\\"") ?: "Unknown error", "\"}"
            )
        }
    }

    @JavascriptInterface
    fun isAvailable(): String {
        return try {
            // Only checks that the master key can be obtained or created; the preferences file is
            // not opened here.
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            "{\"success\": true, \"available\": true}"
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
            // commit() writes synchronously on the calling thread before the success payload is
            // returned; removing a key that is absent still answers success.
            prefs().edit().remove(key).commit()
            return "{\"success\": true}"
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
            // Stores value as given and overwrites any entry already under key, with the same
            // synchronous commit as removeItem.
            prefs().edit().putString(key, value).commit()
            return "{\"success\": true}"
        } catch (e: Exception) {
            val errorMsg = MessageFormatter.formatError("Failed to store encrypted credential: ", e.message, "SecureStorage", e)
            return ConcatUtil.concat(
                "{\"success\": false, \"error\": \"", errorMsg?.escapeQuotes("\"", "\\\"") ?: "Unknown error", "\"}"
            )
        }
    }

}
