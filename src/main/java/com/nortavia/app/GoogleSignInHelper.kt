/*
 * Runs Google sign-in and token refresh through the Play services AuthorizationClient and reports
 * each outcome to page JavaScript through MainActivity.callJavaScript. startSignIn builds a
 * request for four scopes with offline access. Its result goes through handleAuthorizationSuccess,
 * or through handleAuthorizationResult after the consent UI returns, and then into
 * processAuthorizationResult. That step exchanges a server auth code for tokens, fetches the
 * userinfo profile and calls window.onGoogleSignInResult. refreshToken uses a refresh token,
 * passed in or stored in EncryptedSharedPreferences, falls back to a fresh authorize call, and
 * ends in window.onGoogleTokenRefresh. Network work runs on Dispatchers.IO inside a main-thread
 * scope that cleanup cancels, and lastKnownAccessToken and the one-shot force-consent flag are the
 * state the methods share.
 */
package com.nortavia.app

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import unnamed.OAuthConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Helper class for Google Sign-In using the Authorization API.
 *
 * Supports offline access via server auth code so that refresh tokens
 * can be obtained and persisted.
 */
class GoogleSignInHelper(
    private val activity: Activity,
    private val authorizationLauncher: ActivityResultLauncher<IntentSenderRequest>
) {
    companion object {
        private const val TAG = "GoogleSignInHelper"
        /**
         * Name of the encrypted preferences file; saveRefreshToken and loadRefreshToken must open
         * it with the same name, key alias and schemes, or the stored token cannot be read back.
         */
        private const val PREFS_NAME = "nortavia_google_auth"
        private const val KEY_REFRESH_TOKEN = "google_refresh_token"
        /**
         * Token lifetime in seconds, used when a token response omits expires_in and for tokens
         * from re-authorization, which carry no lifetime here.
         */
        private const val DEFAULT_EXPIRES_IN = 3600
        private const val USERINFO_URL = "https://www.googleapis.com/oauth2/v2/userinfo"

        /**
         * Requested by startSignIn, refreshViaReAuthorization and clearInvalidToken alike, so
         * changing this list changes both the consent the user sees and what a silent
         * re-authorization can return.
         */
        private val SCOPES = listOf(
            Scope("https://www.googleapis.com/auth/drive.file"),
            Scope("https://www.googleapis.com/auth/drive.appdata"),
            Scope("https://www.googleapis.com/auth/userinfo.email"),
            Scope("https://www.googleapis.com/auth/userinfo.profile")
        )
    }

    /**
     * Main dispatcher so listeners and JavaScript calls run on the UI thread; SupervisorJob keeps
     * one failed coroutine from cancelling the others. After cleanup cancels this scope, later
     * launch calls do not run their bodies.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Last access token obtained from sign-in or refresh
    @Volatile
    var lastKnownAccessToken: String? = null
        private set

    // Prevent infinite revoke-and-retry loops
    private var _forceConsentRetried = false

    /**
     * Created once per helper with the activity as context; isAvailable obtains a separate client
     * only to test that creation works.
     */
    private val authorizationClient: AuthorizationClient =
        Identity.getAuthorizationClient(activity)

    /**
     * Exchange a one-time server auth code for access + refresh tokens
     * using Google's OAuth2 token endpoint, then send the result to JS.
     */
    private fun exchangeAuthCodeAndSendResult(accessToken: String, serverAuthCode: String) {
        // The launch returns at once, and the caller learns the outcome only through the
        // JavaScript callback that fetchUserInfoAndSendResult sends later.
        coroutineScope.launch {
            try {
                val tokenJson = withContext(Dispatchers.IO) {
                    exchangeServerAuthCode(serverAuthCode)
                }
                // A missing refresh_token gives an empty string here, which skips saving below and
                // is left out of the result JSON by the isNullOrEmpty check in
                // sendResultToJavaScript.
                val refreshToken = tokenJson.optString("refresh_token", "")
                val newAccessToken = tokenJson.optString("access_token", accessToken)
                // For example, a response without expires_in reports 3600 seconds to JavaScript.
                val expiresIn = tokenJson.optInt("expires_in", DEFAULT_EXPIRES_IN)

                Log.i(TAG, "Auth code exchange successful:")
                Log.i(TAG, "  refresh_token: ${if (refreshToken.isNotEmpty()) "obtained" else "NOT returned"}")
                Log.i(TAG, "  expires_in: $expiresIn")

                // Only a non-empty token overwrites the stored one, so a response without
                // refresh_token keeps any token saved earlier.
                if (refreshToken.isNotEmpty()) {
                    saveRefreshToken(refreshToken)
                }

                // An empty access_token in the response keeps the one from authorization
                val finalAccessToken = if (newAccessToken.isNotEmpty()) newAccessToken else accessToken
                lastKnownAccessToken = finalAccessToken

                // The lifetime from the exchange is carried through, so JavaScript gets the expiry
                // that belongs to the token it receives.
                fetchUserInfoAndSendResult(finalAccessToken, refreshToken, expiresIn)
            } catch (e: Exception) {
                // A missing client secret, an HTTP error, a timeout or a malformed JSON body all
                // land here; sign-in still reports success, with the authorization access token
                // and the default lifetime.
                Log.e(TAG, "Auth code exchange failed: ${e.message}", e)

                // Fallback: send access token without refresh token
                Log.w(TAG, "Falling back to access-token-only (no refresh token)")
                fetchUserInfoAndSendResult(accessToken, null)
            }
        }
    }

    /**
     * Exchange server auth code for tokens via Google's token endpoint.
     * Requires client_secret.
     */
    private fun exchangeServerAuthCode(serverAuthCode: String): JSONObject {
        // Blocking network I/O, so it has to run off the main thread, as
        // exchangeAuthCodeAndSendResult does with Dispatchers.IO.
        val clientId = OAuthConfig.webClientId
        val clientSecret = OAuthConfig.webClientSecret
        // An empty secret throws before any connection is opened; the caller turns that into the
        // access-token-only fallback.
        if (clientSecret.isEmpty()) {
            throw Exception("client_secret not available for auth code exchange. Add it to nortavia_oauth_credentials.json google.web.clientSecret")
        }

        val url = URL("https://oauth2.googleapis.com/token")
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Connect and read limits of 15 seconds; a timeout throws and is handled by the
            // caller's catch.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            // Form body for the authorization_code grant. Each variable value is URL-encoded so
            // characters such as '/' or '=' in the code survive, while grant_type is a fixed
            // literal.
            val params = buildString {
                append("code=").append(URLEncoder.encode(serverAuthCode, "UTF-8"))
                append("&client_id=").append(URLEncoder.encode(clientId, "UTF-8"))
                append("&client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"))
                append("&grant_type=authorization_code")
            }

            Log.d(TAG, "Exchanging server auth code at https://oauth2.googleapis.com/token")

            // use closes the writer and so finishes the request body before responseCode waits for
            // the reply.
            connection.outputStream.bufferedWriter().use { writer ->
                writer.write(params)
            }

            val responseCode = connection.responseCode
            Log.d(TAG, "Token exchange response code: $responseCode")

            // Any status outside 2xx becomes an exception that carries the server's error body, or
            // "Unknown error" when there is no error stream.
            if (responseCode !in 200..299) {
                val errorBody = connection.errorStream?.let { stream ->
                    stream.bufferedReader().readText()
                } ?: "Unknown error"
                Log.e(TAG, "Token exchange error body: $errorBody")
                throw Exception("Token exchange failed (HTTP $responseCode): $errorBody")
            }

            val responseText = connection.inputStream.bufferedReader().readText()
            // JSONObject throws JSONException on a non-JSON body, which the caller treats like any
            // other failure.
            return JSONObject(responseText)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Fetch user info (email, name, picture) from Google's userinfo endpoint.
     */
    private fun fetchUserInfo(accessToken: String): JSONObject {
        // Blocking GET authorised by the bearer access token; fetchUserInfoAndSendResult runs it
        // on Dispatchers.IO.
        val url = URL(USERINFO_URL)
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            val responseCode = connection.responseCode
            Log.d(TAG, "Userinfo response code: $responseCode")

            // Only exactly 200 counts as success here, while the token calls accept any 2xx
            // status.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                val errorMessage = connection.errorStream?.let { stream ->
                    BufferedReader(InputStreamReader(stream)).readText()
                } ?: "Unknown error"
                throw Exception("HTTP $responseCode: $errorMessage")
            }

            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            val response = reader.readText()
            // The reader is closed explicitly, and disconnect in finally releases the connection
            // even when readText throws.
            reader.close()

            return JSONObject(response)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Fetch user info in background and send combined result to JavaScript.
     */
    private fun fetchUserInfoAndSendResult(accessToken: String, refreshToken: String?, expiresIn: Int = DEFAULT_EXPIRES_IN) {
        // expiresIn defaults to 3600 for callers that have no lifetime from the server, such as
        // the exchange fallback and the saved-refresh-token path.
        Log.i(TAG, "Fetching user info with access token")
        coroutineScope.launch {
            try {
                val userInfo = withContext(Dispatchers.IO) {
                    fetchUserInfo(accessToken)
                }

                // optString returns a default for an absent field, so a partial profile still
                // produces a full result, with empty strings sent for missing values.
                Log.i(TAG, "User info fetched: email=${userInfo.optString("email", "N/A")}")

                sendResultToJavaScript(
                    success = true,
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    email = userInfo.optString("email", ""),
                    displayName = userInfo.optString("name", ""),
                    photoUrl = userInfo.optString("picture", ""),
                    expiresIn = expiresIn
                )
            } catch (e: Exception) {
                // A non-200 status, a network error and a malformed body all end here, and none of
                // them turns the sign-in into a failure.
                Log.e(TAG, "Failed to fetch user info: ${e.message}", e)

                // Still send success with tokens but empty user info
                sendResultToJavaScript(
                    success = true,
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    email = "",
                    displayName = "",
                    photoUrl = "",
                    expiresIn = expiresIn
                )
            }
        }
    }

    /**
     * Handles the success listener of startSignIn's authorize call. A result with a resolution
     * means the user must act, so its pending intent is launched through authorizationLauncher,
     * and the Intent that comes back is what handleAuthorizationResult decodes. Without a
     * resolution the tokens are already present and go straight to processAuthorizationResult.
     */
    private fun handleAuthorizationSuccess(result: AuthorizationResult) {
        Log.i(TAG, "handleAuthorizationSuccess called")
        Log.i(TAG, "  hasResolution: ${result.hasResolution()}")
        Log.i(TAG, "  accessToken present: ${result.accessToken != null}")
        Log.i(TAG, "  serverAuthCode present: ${result.serverAuthCode != null}")

        if (result.hasResolution()) {
            Log.i(TAG, "User consent required, launching authorization UI")
            val pendingIntent = result.pendingIntent
            if (pendingIntent != null) {
                try {
                    // IntentSenderRequest wraps the pending intent's sender so the
                    // ActivityResultLauncher can start the consent screen.
                    val intentSenderRequest = IntentSenderRequest.Builder(pendingIntent.intentSender).build()
                    authorizationLauncher.launch(intentSenderRequest)
                } catch (e: Exception) {
                    // Any exception from building or launching still gives JavaScript an answer,
                    // as a failure result.
                    Log.e(TAG, "Failed to launch authorization UI: ${e.message}", e)
                    sendResultToJavaScript(
                        success = false,
                        error = "Failed to launch sign-in: ${e.message}"
                    )
                }
            } else {
                // Without a pending intent there is no UI to show, so the attempt is reported as
                // failed rather than retried.
                Log.e(TAG, "Authorization requires resolution but pendingIntent is null")
                sendResultToJavaScript(
                    success = false,
                    error = "Sign-in requires user consent but UI unavailable"
                )
            }
        } else {
            processAuthorizationResult(result)
        }
    }

    /**
     * Load persisted refresh token from EncryptedSharedPreferences.
     */
    private fun loadRefreshToken(): String? {
        // Opens the same encrypted file as saveRefreshToken on each call. Any keystore or
        // decryption error is logged and treated as no saved token, which leads callers to force
        // consent or to re-authorize.
        return try {
            // getOrCreate returns the alias of an AES-256-GCM master key in the Android keystore
            // and creates the key on first use.
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

            val prefs = EncryptedSharedPreferences.create(
                PREFS_NAME,
                masterKeyAlias,
                activity,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            // null when the key was never written.
            prefs.getString(KEY_REFRESH_TOKEN, null)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load refresh token: ${e.message}")
            null
        }
    }

    /**
     * Turns a completed authorization into a sign-in result. With an access token and a server
     * auth code it exchanges the code. With only an access token it uses a saved refresh token if
     * there is one, or else revokes and retries once. With no access token it reports failure. It
     * is reached both from the immediate success path and from handleAuthorizationResult.
     */
    private fun processAuthorizationResult(result: AuthorizationResult) {
        val accessToken = result.accessToken
        val serverAuthCode = result.serverAuthCode

        Log.i(TAG, "Processing authorization result:")
        // Only whether the token is present and its length are logged.
        Log.i(TAG, "  accessToken: ${if (accessToken != null) "present (${accessToken.length} chars)" else "NULL"}")
        Log.i(TAG, "  serverAuthCode: ${if (serverAuthCode != null) "present" else "NULL"}")

        if (accessToken != null) {
            // Stored before any network step, so clearInvalidToken, revokeAccess and the
            // diagnostics see it while the exchange is still running.
            lastKnownAccessToken = accessToken

            if (serverAuthCode != null) {
                // Exchange one-time auth code for access + refresh tokens
                Log.i(TAG, "Have serverAuthCode - exchanging for refresh token")
                _forceConsentRetried = false
                exchangeAuthCodeAndSendResult(accessToken, serverAuthCode)
            } else {
                // No serverAuthCode — check if a refresh token is already saved.
                // Without either, revoke the cached grant and retry once to force the consent dialog.
                val savedRefreshToken = loadRefreshToken()
                Log.i(TAG, "No serverAuthCode, saved refresh token: ${if (savedRefreshToken != null) "found" else "NOT found"}")

                // The flag makes this revoke-and-retry happen at most once per successful
                // exchange. It is set before the retry starts, so a second pass that again lacks
                // both a serverAuthCode and a saved refresh token falls through and signs in with
                // the access token alone. It is cleared once a serverAuthCode arrives.
                if (savedRefreshToken == null && !_forceConsentRetried) {
                    _forceConsentRetried = true
                    Log.w(TAG, "No serverAuthCode AND no saved refresh token. Revoking cached authorization to force consent dialog on retry.")
                    // The revoke runs first and the retry only after it, so the retried authorize,
                    // which asks for forced consent when no refresh token is saved, is sent with
                    // the grant already revoked.
                    coroutineScope.launch {
                        try {
                            withContext(Dispatchers.IO) {
                                val revokeUrl = URL("https://oauth2.googleapis.com/revoke?token=$accessToken")
                                val conn = revokeUrl.openConnection() as HttpURLConnection
                                try {
                                    conn.requestMethod = "POST"
                                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                                    conn.connectTimeout = 10000
                                    conn.readTimeout = 10000
                                    // Reading responseCode sends the request; the status is only
                                    // logged, so any reply leads on to the retry.
                                    val code = conn.responseCode
                                    Log.i(TAG, "Token revoke response: $code")
                                } finally {
                                    conn.disconnect()
                                }
                            }
                        } catch (e: Exception) {
                            // A failed revoke is only logged, and the retry below still runs.
                            Log.w(TAG, "Revoke failed (non-fatal): ${e.message}")
                        }
                        // Returns to the main thread after the IO block, so startSignIn and the
                        // authorize listeners it adds start there.
                        withContext(Dispatchers.Main) {
                            Log.i(TAG, "Retrying sign-in to force consent dialog")
                            startSignIn()
                        }
                    }
                    // Returns without sending a result, so JavaScript hears only from the retried
                    // sign-in.
                    return
                }

                // Reached with a saved refresh token, or on the second pass without one, when
                // savedRefreshToken is null and the result carries only the access token.
                fetchUserInfoAndSendResult(accessToken, savedRefreshToken)
            }
        } else {
            // An authorization without an access token cannot be used, so JavaScript gets a
            // failure.
            Log.e(TAG, "Authorization succeeded but no access token returned")
            sendResultToJavaScript(
                success = false,
                error = "No access token received from Google"
            )
        }
    }

    /**
     * Refresh access token using a persisted refresh token.
     * Calls Google's OAuth2 token endpoint directly (no Activity launcher needed).
     */
    private fun refreshUsingRefreshToken(refreshToken: String) {
        // Posts a refresh_token grant on IO and reports through onGoogleTokenRefresh. Any error
        // falls through to refreshViaReAuthorization, so the caller still receives a refresh
        // result.
        coroutineScope.launch {
            try {
                val tokenJson = withContext(Dispatchers.IO) {
                    val clientId = OAuthConfig.webClientId
                    val clientSecret = OAuthConfig.webClientSecret

                    val url = URL("https://oauth2.googleapis.com/token")
                    val connection = url.openConnection() as HttpURLConnection
                    try {
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        connection.connectTimeout = 15000
                        connection.readTimeout = 15000

                        val params = buildString {
                            append("client_id=").append(java.net.URLEncoder.encode(clientId, "UTF-8"))
                            append("&refresh_token=").append(java.net.URLEncoder.encode(refreshToken, "UTF-8"))
                            append("&grant_type=refresh_token")
                            // The secret is added only when it is configured, whereas
                            // exchangeServerAuthCode refuses to run without it.
                            if (clientSecret.isNotEmpty()) {
                                append("&client_secret=").append(java.net.URLEncoder.encode(clientSecret, "UTF-8"))
                            }
                        }

                        // The whole form is written and the stream closed before responseCode
                        // reads the reply.
                        connection.outputStream.bufferedWriter().use { it.write(params) }

                        val code = connection.responseCode
                        Log.d(TAG, "Token refresh response: $code")

                        // A status outside 2xx becomes an exception, so the catch below switches
                        // to re-authorization.
                        if (code !in 200..299) {
                            val err = connection.errorStream?.bufferedReader()?.readText() ?: "Unknown"
                            throw Exception("Refresh failed (HTTP $code): $err")
                        }

                        val responseText = connection.inputStream.bufferedReader().readText()
                        JSONObject(responseText)
                    } finally {
                        connection.disconnect()
                    }
                }

                // getString throws when access_token is missing, which also triggers the fallback,
                // while expires_in falls back to 3600.
                val accessToken = tokenJson.getString("access_token")
                val expiresIn = tokenJson.optInt("expires_in", DEFAULT_EXPIRES_IN)

                // The stored refresh token is left as it is, because this response is read only
                // for access_token and expires_in.
                lastKnownAccessToken = accessToken
                Log.i(TAG, "Token refreshed successfully via refresh_token")

                sendTokenRefreshResult(success = true, accessToken = accessToken, expiresIn = expiresIn)
            } catch (e: Exception) {
                Log.e(TAG, "Token refresh via refresh_token failed: ${e.message}", e)
                // Fall back to AuthorizationClient
                Log.w(TAG, "Falling back to re-authorization via AuthorizationClient")
                refreshViaReAuthorization()
            }
        }
    }

    /**
     * Refresh token by calling AuthorizationClient.authorize() again.
     * Used when no refresh_token is available or refreshing with it failed.
     */
    private fun refreshViaReAuthorization() {
        // Runs an authorize call without any UI. A result that needs a resolution is reported as a
        // failure instead of being launched, so this path succeeds only when no user action is
        // required.
        Log.i(TAG, "Refreshing token via re-authorization")

        val authorizationRequest = AuthorizationRequest.builder()
            .setRequestedScopes(SCOPES)
            .apply {
                val clientId = OAuthConfig.webClientId
                if (clientId.isNotEmpty()) {
                    try {
                        // The second argument is false so that a background refresh does not ask
                        // for consent; any serverAuthCode in the result is not used here.
                        requestOfflineAccess(clientId, false)
                    } catch (e: Exception) {
                        // If offline access cannot be requested, the request goes ahead with the
                        // scopes alone.
                        Log.w(TAG, "requestOfflineAccess not available on refresh: ${e.message}")
                    }
                }
            }
            .build()

        authorizationClient.authorize(authorizationRequest)
            .addOnSuccessListener { result ->
                if (result.hasResolution()) {
                    // User interaction is needed to re-authorize
                    Log.w(TAG, "Token refresh requires user interaction")
                    // The pending intent is not launched from a refresh; JavaScript is told that
                    // re-authentication is required.
                    sendTokenRefreshResult(
                        success = false,
                        error = "Re-authentication required"
                    )
                } else {
                    val accessToken = result.accessToken
                    if (accessToken != null) {
                        lastKnownAccessToken = accessToken
                        Log.i(TAG, "Token refreshed successfully via re-authorization")
                        // This result carries no lifetime, so 3600 seconds is reported.
                        sendTokenRefreshResult(
                            success = true,
                            accessToken = accessToken,
                            expiresIn = DEFAULT_EXPIRES_IN
                        )
                    } else {
                        Log.e(TAG, "Token refresh returned no token")
                        sendTokenRefreshResult(
                            success = false,
                            error = "No token returned"
                        )
                    }
                }
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Token refresh via re-authorization failed: ${e.message}", e)
                // Task failures, such as a missing or unusable client setup, reach JavaScript as a
                // failed refresh with the exception message.
                sendTokenRefreshResult(
                    success = false,
                    error = "Token refresh failed: ${e.message}"
                )
            }
    }

    /**
     * Save refresh token to EncryptedSharedPreferences.
     */
    private fun saveRefreshToken(token: String) {
        // apply queues the disk write. A failure to open the encrypted file is logged and
        // swallowed, so sign-in still succeeds without persistence, and the next startSignIn
        // forces consent again because loadRefreshToken returns null.
        try {
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

            val prefs = EncryptedSharedPreferences.create(
                PREFS_NAME,
                masterKeyAlias,
                activity,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            prefs.edit().putString(KEY_REFRESH_TOKEN, token).apply()
            Log.i(TAG, "Refresh token saved to EncryptedSharedPreferences")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save refresh token: ${e.message}")
        }
    }

    /**
     * Send sign-in result back to JavaScript via window.onGoogleSignInResult().
     */
    private fun sendResultToJavaScript(
        success: Boolean,
        accessToken: String? = null,
        refreshToken: String? = null,
        email: String? = null,
        displayName: String? = null,
        photoUrl: String? = null,
        expiresIn: Int? = null,
        error: String? = null
    ) {
        // Only non-null fields are written, so failures carry success, tokenType and error, while
        // successes add tokens and profile fields; for example a missing client ID yields success
        // false, tokenType "Bearer" and the error text.
        val resultJson = JSONObject().apply {
            put("success", success)
            if (accessToken != null) {
                put("accessToken", accessToken)
            }
            // Both null and empty refresh tokens are left out, so JavaScript sees no refreshToken
            // key rather than an empty one.
            if (!refreshToken.isNullOrEmpty()) {
                put("refreshToken", refreshToken)
            }
            if (email != null) {
                put("email", email)
            }
            if (displayName != null) {
                put("displayName", displayName)
            }
            if (photoUrl != null) {
                put("photoUrl", photoUrl)
            }
            if (expiresIn != null) {
                put("expiresIn", expiresIn)
            }
            put("tokenType", "Bearer")
            if (error != null) {
                put("error", error)
            }
        }

        Log.i(TAG, "Sending result to JavaScript: success=$success, hasToken=${accessToken != null}, hasRefresh=${!refreshToken.isNullOrEmpty()}, email=$email")

        // If the activity is not a MainActivity, the as? cast yields null and the result is
        // dropped without any call.
        val mainActivity = activity as? MainActivity
        // JSONObject.toString produces an object literal that is inserted directly as the
        // argument, and the guard skips the call when the page has not defined the handler.
        mainActivity?.callJavaScript(
            "if (window.onGoogleSignInResult) { window.onGoogleSignInResult($resultJson); }"
        )
    }

    /**
     * Send token refresh result to JavaScript via window.onGoogleTokenRefresh().
     */
    private fun sendTokenRefreshResult(
        success: Boolean,
        accessToken: String? = null,
        expiresIn: Int? = null,
        error: String? = null
    ) {
        // Same shape as the sign-in result but without refreshToken, profile fields or tokenType,
        // and sent to onGoogleTokenRefresh.
        val resultJson = JSONObject().apply {
            put("success", success)
            if (accessToken != null) {
                put("accessToken", accessToken)
            }
            if (expiresIn != null) {
                put("expiresIn", expiresIn)
            }
            if (error != null) {
                put("error", error)
            }
        }

        // Dropped without a call when the activity is not a MainActivity, just as in
        // sendResultToJavaScript.
        val mainActivity = activity as? MainActivity
        mainActivity?.callJavaScript(
            "if (window.onGoogleTokenRefresh) { window.onGoogleTokenRefresh($resultJson); }"
        )
    }

    /**
     * Cleanup resources when activity is destroyed.
     */
    fun cleanup() {
        // Forgets the cached token before cancelling the scope.
        lastKnownAccessToken = null
        // Cancelling stops pending network coroutines from sending results, and later launches on
        // this scope do not run, so sign-in, refresh and revoke lose their coroutine steps
        // afterwards.
        coroutineScope.cancel()
    }

    /**
     * Clear an invalid token from the client-side cache.
     *
     * @param invalidToken The token that is being rejected by the API
     */
    fun clearInvalidToken(invalidToken: String) {
        Log.i(TAG, "Clearing invalid token from cache")
        // Forgets the cached token only when it is the rejected one, so a newer token obtained
        // meanwhile is kept.
        if (lastKnownAccessToken == invalidToken) {
            lastKnownAccessToken = null
        }

        try {
            val authorizeRequest = AuthorizationRequest.builder()
                .setRequestedScopes(SCOPES)
                .build()

            // Play services keeps handing out a cached token until it is cleared there, so the
            // rejected one is dropped before authorizing again.
            authorizationClient.clearToken(ClearTokenRequest.builder().setToken(invalidToken).build())
            // No listener is attached to the returned Task, so this sends nothing to JavaScript
            // and does not update lastKnownAccessToken.
            authorizationClient.authorize(authorizeRequest)

            Log.i(TAG, "Token cache refresh requested")
        } catch (e: Exception) {
            // Only exceptions thrown while building the requests or making the calls are caught
            // here.
            Log.w(TAG, "Failed to clear token cache: ${e.message}")
        }
    }

    /**
     * Get diagnostic information about OAuth configuration.
     */
    @Throws(JSONException::class)
    fun getOAuthDiagnosticInfo(): String {
        // Reports as booleans whether a token and the client settings are present, plus
        // OAuthConfig's version and active variant, serialised as one JSON string.
        val diagnostics = JSONObject()

        diagnostics.put("helperAvailable", true)
        diagnostics.put("version", "49.2.0")
        diagnostics.put("hasLastAccessToken", lastKnownAccessToken != null)
        diagnostics.put("oauthConfigLoaded", OAuthConfig.isConfigured)
        diagnostics.put("oauthConfigVersion", OAuthConfig.version)
        diagnostics.put("activeVariant", OAuthConfig.activeVariant)
        diagnostics.put("webClientIdSet", OAuthConfig.webClientId.isNotEmpty())
        diagnostics.put("androidClientIdSet", OAuthConfig.androidClientId.isNotEmpty())
        // The Android SHA-1 counts as configured only when it is non-empty and does not start with
        // the REPLACE_WITH marker.
        diagnostics.put("androidSha1Configured", OAuthConfig.androidSha1.isNotEmpty() && !OAuthConfig.androidSha1.startsWith("REPLACE_WITH"))
        // Both provider flags also require isConfigured, so a configuration that is not loaded
        // reports both as false.
        diagnostics.put("googleOAuthConfigured", OAuthConfig.isConfigured && OAuthConfig.webClientId.isNotEmpty())
        diagnostics.put("dropboxConfigured", OAuthConfig.isConfigured && OAuthConfig.dropboxAppKey.isNotEmpty())

        return diagnostics.toString()
    }

    /**
     * Processes the Intent returned when the authorization UI completes.
     *
     * @param data The Intent containing the authorization result
     */
    fun handleAuthorizationResult(data: Intent?) {
        Log.i(TAG, "handleAuthorizationResult called with data: ${data != null}")

        try {
            // Throws ApiException for a failed or cancelled authorization, and its status code
            // goes into the error text below.
            val authResult = authorizationClient.getAuthorizationResultFromIntent(data)
            Log.i(TAG, "Got AuthorizationResult from intent")
            Log.i(TAG, "  accessToken present: ${authResult.accessToken != null}")
            Log.i(TAG, "  serverAuthCode present: ${authResult.serverAuthCode != null}")
            // Continues on the same path as an authorization that needed no UI.
            processAuthorizationResult(authResult)
        } catch (e: ApiException) {
            Log.e(TAG, "Failed to get authorization result: ${e.statusCode} - ${e.message}", e)
            sendResultToJavaScript(
                success = false,
                error = "Authorization failed (code ${e.statusCode}): ${e.message}"
            )
        } catch (e: Exception) {
            // Any other exception still produces a failure result, so the page is not left
            // waiting.
            Log.e(TAG, "Unexpected error handling authorization result: ${e.message}", e)
            sendResultToJavaScript(
                success = false,
                error = "Unexpected error: ${e.message}"
            )
        }
    }

    /**
     * Check whether the Google authorization client can be obtained.
     */
    fun isAvailable(): Boolean {
        return try {
            // Only the creation of a client is tested and no request is made, so true does not
            // mean that sign-in will succeed.
            Identity.getAuthorizationClient(activity)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Google Sign-In not available: ${e.message}")
            false
        }
    }

    /**
     * Launch silent token refresh.
     * Uses refresh_token if available (the passed one or the saved one),
     * otherwise falls back to AuthorizationClient re-authorization.
     *
     * @param refreshToken The refresh token to use, or null to use the saved token
     */
    fun refreshToken(refreshToken: String?) {
        // Try passed-in token first, then fall back to persisted token
        val effectiveToken = refreshToken ?: loadRefreshToken()

        // A passed empty string is not null, so it skips loading the saved token and, being empty,
        // leads to re-authorization; refreshToken(null) with a stored token refreshes with the
        // stored one.
        if (!effectiveToken.isNullOrEmpty()) {
            Log.i(TAG, "Refreshing token using refresh_token${if (refreshToken.isNullOrEmpty()) " (loaded from secure storage)" else ""}")
            refreshUsingRefreshToken(effectiveToken)
        } else {
            Log.i(TAG, "No refresh_token available - re-authorizing via AuthorizationClient")
            refreshViaReAuthorization()
        }
    }

    /**
     * Revoke Google access by calling the token revocation endpoint
     * with the cached access token.
     */
    fun revokeAccess() {
        Log.i(TAG, "Revoking Google access")

        // The token is cleared locally before the network call, so the local sign-out holds even
        // if revocation fails or the scope is cancelled.
        val tokenToRevoke = lastKnownAccessToken
        lastKnownAccessToken = null

        // Without a cached token there is nothing to revoke; this method never touches the stored
        // refresh token.
        if (tokenToRevoke.isNullOrEmpty()) {
            Log.w(TAG, "No access token available for revocation — already signed out?")
            return
        }

        // Call Google's token revocation endpoint
        coroutineScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The token travels URL-encoded as a query parameter with an empty body, hence
                    // the Content-Length of 0.
                    val url = URL("https://oauth2.googleapis.com/revoke?token=${
                        java.net.URLEncoder.encode(tokenToRevoke, "UTF-8")
                    }")
                    val connection = url.openConnection() as HttpURLConnection
                    try {
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        connection.connectTimeout = 10000
                        connection.readTimeout = 10000
                        connection.setRequestProperty("Content-Length", "0")

                        val responseCode = connection.responseCode
                        Log.i(TAG, "Token revocation response: $responseCode")

                        // The outcome is only logged, and no JavaScript callback reports it.
                        if (responseCode in 200..299) {
                            Log.i(TAG, "Access token revoked successfully")
                        } else {
                            val errorBody = connection.errorStream?.bufferedReader()?.readText() ?: "Unknown"
                            Log.w(TAG, "Token revocation returned HTTP $responseCode: $errorBody")
                        }
                    } finally {
                        connection.disconnect()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Token revocation failed: ${e.message}")
            }
        }

        // Logged as soon as the request is launched, before the revocation has finished.
        Log.i(TAG, "Access revocation completed (user should verify in Google Account settings)")
    }

    /**
     * Sign out from Google.
     * Clears the cached access token (local-only sign-out).
     */
    fun signOut() {
        Log.i(TAG, "Signing out from Google")
        // Only the in-memory access token is cleared; the saved refresh token stays, so
        // refreshToken(null) can still obtain tokens and startSignIn does not force consent.
        lastKnownAccessToken = null
        Log.i(TAG, "Sign out complete (local state cleared)")
    }

    /**
     * Start the sign-in flow.
     * Launches Google Sign-In UI via the ActivityResultLauncher when consent is needed.
     */
    fun startSignIn() {
        Log.i(TAG, "Starting Google Sign-In flow")
        Log.i(TAG, "Requested scopes: ${SCOPES.map { it.scopeUri }}")

        // The Web Client ID is used for requestOfflineAccess().
        val serverClientId = OAuthConfig.webClientId

        // Without a web client ID, offline access cannot be requested, so the flow stops with a
        // failure result before any authorize call.
        if (serverClientId.isEmpty()) {
            Log.e(TAG, "Web Client ID not configured - cannot request offline access")
            sendResultToJavaScript(
                success = false,
                error = "OAuth not configured: Web Client ID missing from nortavia_oauth_credentials.json"
            )
            return
        }

        // Only the first 20 characters are logged.
        Log.i(TAG, "Using Web Client ID for offline access: ${serverClientId.take(20)}...")

        val authorizationRequest = AuthorizationRequest.builder()
            .setRequestedScopes(SCOPES)
            .apply {
                try {
                    // Force a new refresh token only when none is saved. If a saved
                    // one yields no serverAuthCode, the force-consent retry in
                    // processAuthorizationResult() handles that case.
                    val forceConsent = loadRefreshToken() == null
                    // On a first run with nothing saved, force is true and the consent screen is
                    // requested; once a refresh token is stored, later runs pass false.
                    requestOfflineAccess(serverClientId, forceConsent)
                    Log.i(TAG, "Offline access requested with Web Client ID (force=$forceConsent)")
                } catch (e: Exception) {
                    // If requestOfflineAccess throws, the builder keeps only the scopes, so
                    // results come without a serverAuthCode and go through the saved-token or
                    // retry path.
                    Log.w(TAG, "requestOfflineAccess not available: ${e.message}")
                    Log.w(TAG, "Falling back to access-token-only flow (no refresh tokens)")
                }
            }
            .build()

        Log.i(TAG, "Calling AuthorizationClient.authorize()")

        // The Task listeners run on the main thread; success continues in
        // handleAuthorizationSuccess, and failure goes straight to JavaScript.
        authorizationClient.authorize(authorizationRequest)
            .addOnSuccessListener { result ->
                Log.i(TAG, "Authorization success callback received")
                handleAuthorizationSuccess(result)
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Authorization failed: ${e.message}", e)
                // The exception message is matched against two configuration errors to give a
                // setup hint; any other message is passed through with a prefix.
                val errorMsg = when {
                    e.message?.contains("invalid_client") == true ->
                        "invalid_client: Check SHA-1 fingerprint and package name in Google Cloud Console. Run the Credential Diagnostic script for details."
                    e.message?.contains("DEVELOPER_ERROR") == true ->
                        "Developer Error (code 10): The app's SHA-1 fingerprint or package name doesn't match Google Cloud Console configuration."
                    else -> "Authorization failed: ${e.message}"
                }
                sendResultToJavaScript(
                    success = false,
                    error = errorMsg
                )
            }
    }
}
