/*
 * Reads the OAuth client settings from a JSON asset into process-wide properties that only load
 * can set. A missing nested object is read as an empty one, so absent keys leave empty strings
 * rather than throwing. If the asset cannot be opened or parsed, load returns false, isConfigured
 * becomes false and the other properties keep whatever they held before.
 */
package unnamed

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * OAuth client settings, loaded once at the app's start from assets/nortavia_oauth_credentials.json.
 * Until a load succeeds every value is empty and isConfigured is false.
 */
object OAuthConfig {
    private const val TAG = "OAuthConfig"
    private const val ASSET = "nortavia_oauth_credentials.json"

    var isConfigured = false
        private set
    var version = ""
        private set
    var activeVariant = ""
        private set
    var webClientId = ""
        private set
    var webClientSecret = ""
        private set
    var androidClientId = ""
        private set
    var androidSha1 = ""
        private set
    var dropboxAppKey = ""
        private set

    @JvmStatic
    fun load(context: Context): Boolean {
        return try {
            // The whole asset is read into memory and the reader is closed by use before parsing;
            // a missing file or malformed JSON throws into the catch below.
            val json = JSONObject(context.assets.open(ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() })
            val google = json.optJSONObject("google") ?: JSONObject()
            val web = google.optJSONObject("web") ?: JSONObject()
            val android = google.optJSONObject("android") ?: JSONObject()
            version = json.optString("version")
            activeVariant = json.optString("activeVariant")
            webClientId = web.optString("clientId")
            webClientSecret = web.optString("clientSecret")
            androidClientId = android.optString("clientId")
            androidSha1 = android.optString("sha1")
            // The Google sections fall back to empty objects above, but here an absent dropbox
            // object goes through the safe call to an empty key.
            dropboxAppKey = json.optJSONObject("dropbox")?.optString("appKey") ?: ""
            isConfigured = true
            Log.i(TAG, "OAuth config $version loaded (variant $activeVariant)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "OAuth config not loaded: ${e.message}")
            // Only the flag is reset, so values from an earlier successful load stay in place.
            isConfigured = false
            false
        }
    }
}
