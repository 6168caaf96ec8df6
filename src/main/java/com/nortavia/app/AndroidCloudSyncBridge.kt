/*
 * Bridges the page to native cloud-sync services: provider credentials in encrypted preferences, a
 * sync-state file in app storage, raw HTTP and binary uploads, the sync foreground service, and
 * Google sign-in through the activity's helper. The storage and HTTP methods launch on one IO
 * coroutine scope and build a JSON result. That result is then handed, with the bridge and the
 * page's callback name, to a per-operation callback function. The service methods only send
 * intents with an action and extras. The Google methods hop to the UI thread, or return the
 * helper's answer directly.
 */
package com.nortavia.app

import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Cloud sync bridge: provider credentials (encrypted), the page's sync state, HTTP and binary
 * uploads for the sync engine, the sync foreground service, and Google sign-in.
 * Every asynchronous answer goes to the named JavaScript callback.
 */
class AndroidCloudSyncBridge(private val activity: MainActivity) {

    companion object {
        private const val TAG = "CloudSync"
        /**
         * Each provider's credentials JSON is stored as one string value under its provider key in
         * this encrypted preferences file.
         */
        private const val CREDENTIALS_PREFS = "nortavia_cloud_credentials"
        /**
         * Resolved against filesDir, so the file is private to the app and goes away with its
         * data.
         */
        private const val SYNC_STATE_FILE = "nortavia_sync_state.json"
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Dispatchers.IO suits the
     * keystore, disk and network work done here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Runs the script in the page on the UI thread. */
    fun callJavaScript(js: String) {
        // evaluateJavascript must run on the UI thread, while @JavascriptInterface methods are
        // called on the WebView's background bridge thread.
        activity.runOnUiThread { activity.webView.evaluateJavascript(js, null) }
    }

    /** The result as one JavaScript string literal, so callback(<it>) receives the JSON text intact. */
    fun escapeForJsCallback(result: String): String =
        JSONObject.quote(result).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")

    // ── Credentials (EncryptedSharedPreferences, as GoogleSignInHelper keeps its token) ──

    private fun credentials(): SharedPreferences = EncryptedSharedPreferences.create(
        CREDENTIALS_PREFS,
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        activity,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Falls back to the exception's class name, so the page never receives a null or empty error
     * string.
     */
    private fun failure(e: Exception): String =
        JSONObject().put("success", false).put("error", e.message ?: e.javaClass.simpleName).toString()

    @JavascriptInterface
    fun saveCredentials(providerKey: String, credentialsJson: String, callbackName: String) {
        // Creating EncryptedSharedPreferences touches the keystore and disk, so every credentials
        // call runs on the IO scope.
        scope.launch {
            val json = try {
                // commit() writes synchronously, so the callback below fires only after the write
                // has finished.
                credentials().edit().putString(providerKey, credentialsJson).commit()
                JSONObject().put("success", true).toString()
            } catch (e: Exception) {
                failure(e)
            }
            // Success and failure both end in the same callback, so the page gets exactly one
            // answer for each call.
            saveCredentialsCallback(this@AndroidCloudSyncBridge, callbackName, json)
        }
    }

    @JavascriptInterface
    fun loadCredentials(providerKey: String, callbackName: String) {
        scope.launch {
            val json = try {
                // getString yields null for an unknown key. That case is reported as a failure
                // with a message, not as an empty credential.
                val stored = credentials().getString(providerKey, null)
                if (stored == null) {
                    JSONObject().put("success", false).put("error", "No credentials saved for $providerKey").toString()
                } else {
                    // The credentials go back as the same JSON text that was saved. The page
                    // parses it itself.
                    JSONObject().put("success", true).put("credentials", stored).toString()
                }
            } catch (e: Exception) {
                failure(e)
            }
            loadCredentialsCallback(json, this@AndroidCloudSyncBridge, callbackName)
        }
    }

    @JavascriptInterface
    fun deleteCredentials(providerKey: String, callbackName: String) {
        scope.launch {
            val json = try {
                // Removing a key that was never saved still reports success.
                credentials().edit().remove(providerKey).commit()
                JSONObject().put("success", true).toString()
            } catch (e: Exception) {
                failure(e)
            }
            deleteCredentialsCallback(this@AndroidCloudSyncBridge, callbackName, json)
        }
    }

    @JavascriptInterface
    fun hasCredentials(providerKey: String, callbackName: String) {
        scope.launch {
            val json = try {
                // Only reports whether the key exists; the stored value is not returned.
                JSONObject().put("success", true).put("hasCredentials", credentials().contains(providerKey)).toString()
            } catch (e: Exception) {
                failure(e)
            }
            hasCredentialsCallback(this@AndroidCloudSyncBridge, callbackName, json)
        }
    }

    // ── Sync state (app-private file) ──

    private fun syncStateFile() = File(activity.filesDir, SYNC_STATE_FILE)

    @JavascriptInterface
    fun saveSyncState(stateJson: String, callbackName: String) {
        scope.launch {
            val json = try {
                // Overwrites the whole file each time; the state is not merged with what was
                // there.
                syncStateFile().writeText(stateJson, Charsets.UTF_8)
                JSONObject().put("success", true).toString()
            } catch (e: Exception) {
                failure(e)
            }
            saveSyncStateCallback(this@AndroidCloudSyncBridge, callbackName, json)
        }
    }

    @JavascriptInterface
    fun loadSyncState(callbackName: String) {
        scope.launch {
            val json = try {
                val file = syncStateFile()
                // A missing file gives success with state set to JSON null. The page can then tell
                // "never saved" apart from a read error.
                JSONObject().put("success", true)
                    .put("state", if (file.exists()) file.readText(Charsets.UTF_8) else JSONObject.NULL).toString()
            } catch (e: Exception) {
                failure(e)
            }
            loadSyncStateCallback(json, this@AndroidCloudSyncBridge, callbackName)
        }
    }

    // ── HTTP for the sync engine ──

    @JavascriptInterface
    fun httpRequest(url: String, method: String, headersJson: String, body: String, callbackName: String) {
        // Every outcome is reported through the callback, including non-2xx statuses. Only thrown
        // exceptions become failure(e).
        scope.launch {
            val result = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // The method is uppercased, so "put" and "PUT" behave the same. A method
                    // HttpURLConnection does not accept throws here and is reported as a failure.
                    connection.requestMethod = method.uppercase()
                    // Thirty seconds to connect, two minutes between reads, so slow sync responses
                    // are not cut short.
                    connection.connectTimeout = 30_000
                    connection.readTimeout = 120_000
                    if (headersJson.isNotEmpty()) {
                        val headers = JSONObject(headersJson)
                        // Each key of the headers object becomes one request header. Malformed
                        // headers JSON throws and is reported through failure(e).
                        for (key in headers.keys()) connection.setRequestProperty(key, headers.getString(key))
                    }
                    // A body is written only when non-empty, so GET and DELETE calls with "" send
                    // none.
                    if (body.isNotEmpty()) {
                        connection.doOutput = true
                        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    }
                    // Reading responseCode sends the request and waits for the status line.
                    val status = connection.responseCode
                    // Non-2xx responses carry their body on errorStream, which can be null; that
                    // case yields an empty body string.
                    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                    val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    // success follows the status, but status and body are always included. For
                    // example, a 401 arrives as success false, status 401, with the server's
                    // message.
                    JSONObject().put("success", status in 200..299).put("status", status).put("body", responseBody).toString()
                } finally {
                    // disconnect() runs on both the success and exception paths, so the connection
                    // is always released.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.e(TAG, "[HTTP] $method $url failed: ${e.message}")
                failure(e)
            }
            httpRequestCallback(this@AndroidCloudSyncBridge, result, callbackName)
        }
    }

    @JavascriptInterface
    fun uploadBinary(url: String, headersJson: String, base64Data: String, callbackName: String) {
        // The whole upload, including its callback, runs inside uploadBinaryData on the IO scope.
        scope.launch { uploadBinaryData(url, headersJson, base64Data, this@AndroidCloudSyncBridge, callbackName) }
    }

    // ── Sync foreground service ──

    private fun serviceIntent(action: String) = Intent(activity, SyncForegroundService::class.java).setAction(action)

    @JavascriptInterface
    fun startSyncService() {
        // Starting a foreground service from the app needs startForegroundService on API 26 and
        // later; ContextCompat picks the right call.
        ContextCompat.startForegroundService(activity, serviceIntent(SyncForegroundService.ACTION_START))
    }

    @JavascriptInterface
    fun updateSyncProgress(text: String, percent: Int) {
        // Progress is delivered as a fresh intent with the update action to the already running
        // service.
        activity.startService(
            serviceIntent(SyncForegroundService.ACTION_UPDATE_PROGRESS)
                .putExtra(SyncForegroundService.EXTRA_PROGRESS_TEXT, text)
                .putExtra(SyncForegroundService.EXTRA_PROGRESS_PERCENT, percent)
        )
    }

    @JavascriptInterface
    fun stopSyncService() {
        activity.startService(serviceIntent(SyncForegroundService.ACTION_STOP))
    }

    // ── Google sign-in (answers through window.onGoogleSignInResult / onGoogleTokenRefresh) ──

    @JavascriptInterface
    fun googleSignIn() {
        // The sign-in helper is driven from the UI thread; its results reach the page through the
        // window callbacks named above.
        activity.runOnUiThread { activity.googleSignInHelper.startSignIn() }
    }

    @JavascriptInterface
    fun googleRefreshToken(refreshToken: String?) {
        // An empty string from the page is passed on as null, so "" and a missing token mean the
        // same thing.
        activity.runOnUiThread { activity.googleSignInHelper.refreshToken(refreshToken?.ifEmpty { null }) }
    }

    @JavascriptInterface
    fun googleSignOut() = activity.googleSignInHelper.signOut()

    @JavascriptInterface
    fun googleRevokeAccess() {
        activity.runOnUiThread { activity.googleSignInHelper.revokeAccess() }
    }

    @JavascriptInterface
    fun googleClearInvalidToken(token: String) {
        activity.runOnUiThread { activity.googleSignInHelper.clearInvalidToken(token) }
    }

    /**
     * Returns synchronously to the page, on the bridge thread.
     */
    @JavascriptInterface
    fun getGoogleOAuthDiagnostics(): String = activity.googleSignInHelper.getOAuthDiagnosticInfo()

    @JavascriptInterface
    fun isGoogleSignInAvailable(): Boolean = activity.googleSignInHelper.isAvailable()
}
