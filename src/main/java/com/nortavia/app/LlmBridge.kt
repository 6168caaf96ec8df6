/*
 * Exposes on-device LLM features to a WebView page through @JavascriptInterface methods: catalog
 * files, model and vision-projector downloads, model loading sized to free RAM, and blocking,
 * callback and streaming generation through the shared LlamaInference. Most methods return a
 * hand-built JSON string at once. Long work runs on an IO coroutine scope and reports back by
 * posting evaluateJavascript calls to window callbacks. Catalog lookups go through one in-memory
 * cache that catalog save and delete invalidate, and downloads vet the filename, hash the stream,
 * then promote a .partial file. A main-thread idle timer unloads the model after two quiet
 * minutes, deferred while the shared isInferenceActive flag is set, and destroy() cancels both the
 * timer and the scope.
 */
package com.nortavia.app

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import unnamed.CpuThreads

/**
 * Local LLM inference bridge for the NortaVia embedded WebView.
 *
 * Inference runs through the JNI llama.cpp backend; model downloads use HttpURLConnection.
 */
class LlmBridge(private val context: Context, private val webView: WebView, internal val inference: LlamaInference) {

    /**
     * Built once, when the bridge is constructed. Copying happens only when the new file has no
     * keys and the old one has some, so once the old file has been cleared a later construction
     * finds nothing to move.
     */
    private val prefs: SharedPreferences = run {
        val primary = context.getSharedPreferences("nortavia_llm", Context.MODE_PRIVATE)
        // One-time copy from the legacy prefs file, then clear it.
        // Only runs while the new file is still empty.
        try {
            val legacy = context.getSharedPreferences("iwvchat_llm", Context.MODE_PRIVATE)
            val legacyAll = legacy.all
            if (primary.all.isEmpty() && legacyAll.isNotEmpty()) {
                android.util.Log.i("LlmBridge", "migrating ${legacyAll.size} prefs from iwvchat_llm -> nortavia_llm")
                val editor = primary.edit()
                for ((key, value) in legacyAll) {
                    // SharedPreferences can only hold these five value types and string sets, so
                    // the Set cast matches what getAll can return; any other value is logged and
                    // left out.
                    when (value) {
                        is String -> editor.putString(key, value)
                        is Int -> editor.putInt(key, value)
                        is Long -> editor.putLong(key, value)
                        is Float -> editor.putFloat(key, value)
                        is Boolean -> editor.putBoolean(key, value)
                        is Set<*> -> @Suppress("UNCHECKED_CAST") editor.putStringSet(key, value as Set<String>)
                        else -> android.util.Log.w("LlmBridge", "skipping unknown-type pref '$key' (${value?.javaClass?.simpleName})")
                    }
                }
                editor.apply()
                // The copy is applied before the legacy file is cleared. Both use apply(), so the
                // writes are queued to disk rather than finished before construction continues.
                legacy.edit().clear().apply()
                android.util.Log.i("LlmBridge", "migration complete; iwvchat_llm cleared")
            }
        } catch (e: Exception) {
            // A failed migration is only logged; the primary prefs are returned either way, so the
            // bridge still starts.
            android.util.Log.w("LlmBridge", "prefs migration failed: ${e.message}", e)
        }
        primary
    }

    // Coroutine scope for background inference and downloads
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Idle timeout: unload model after 2 min of inactivity
    private val handler = Handler(Looper.getMainLooper())
    // Skip unload while inference is in flight and try again later
    private val idleRunnable = object : Runnable {
        override fun run() {
            // isInferenceActive is set by llmFetch, llmFetchAsync and llmFetchStream while they
            // generate. While it is set, the runnable re-posts itself for another full
            // IDLE_TIMEOUT_MS, so the unload waits for a firing that finds the flag clear.
            if (isInferenceActive) {
                android.util.Log.i(TAG, "Idle timeout — skipped (inference active), rescheduling")
                handler.postDelayed(this, IDLE_TIMEOUT_MS)
                return
            }
            android.util.Log.i(TAG, "Idle timeout — unloading model to free RAM")
            // The runnable runs on the main looper, so the unload work is moved onto the IO scope
            // instead of blocking the UI thread.
            scope.launch { unloadIdleInference() }
        }
    }

    // Read from several threads
    @Volatile private var isInferenceActive = false
    // Current effective context size (stored for status display)
    @Volatile internal var lastEffectiveCtx: Int = MAX_CTX_SIZE
    // True when no catalog could be loaded
    @Volatile private var catalogLoadFailed: Boolean = false
    // Where the cached catalog came from: false = user file, true = bundled asset
    @Volatile private var catalogProvenanceBundled: Boolean = true

    // In-memory cache for catalog (avoid reading from disk/assets on every call)
    private var catalogModels: List<JSONObject>? = null

    /**
     * Calls mkdirs on every use, so callers can build File(getModelsDir(), name) without checking
     * the directory first. Model files, projectors, .partial files and .sha256 files all sit
     * directly in this folder.
     */
    fun getModelsDir(): File {
        val f = File(context.filesDir, "models/llm")
        f.mkdirs()
        return f
    }

    private fun getCatalogsDir(): File {
        // Uses the external app-files dir as Catalogs when one is available, else the internal
        // filesDir/catalogs. Reads and writes follow whichever directory this returns at the time
        // of the call.
        try {
            // Prefer the app's external files dir; fall back to internal storage
            val dir = context.getExternalFilesDir(null)?.let { File(it, "Catalogs") }
                ?: File(context.filesDir, "catalogs")
            dir.mkdirs()
            return dir
        } catch (e: Exception) {
            android.util.Log.w("LlmBridge", "getCatalogsDir fallback to filesDir: ${e.message}")
            val dir = File(context.filesDir, "catalogs")
            dir.mkdirs()
            return dir
        }
    }

    /**
     * Falls back to gemma-3n-e4b when nothing has been saved. The id is only a key into the
     * catalog and is not checked against it here.
     */
    fun getSelectedModelId(): String {
        return prefs.getString("selectedModelId", "gemma-3n-e4b") ?: "gemma-3n-e4b"
    }

    // --- Model Catalog: load/save/delete/fetch ---

    companion object {
        private const val TAG = "LlmBridge"
        private const val IDLE_TIMEOUT_MS = 120_000L  // 2 min idle → unload model
        /**
         * Context sizes are in tokens. llmServerEnsure clamps the page's request into MIN..MAX and
         * uses DEFAULT when the request is missing or not a number.
         */
        internal const val MAX_CTX_SIZE = 8192
        internal const val DEFAULT_CTX_SIZE = 4096
        internal const val MIN_CTX_SIZE = 2048
        private const val CATALOG_FILENAME = "nortavia-model-catalog.json"
        // Memory safety buffers (MB) — reserve for OS + other apps
        internal const val SAFETY_BUFFER_LOW_RAM_MB = 800L   // devices <= 8 GB
        internal const val SAFETY_BUFFER_HIGH_RAM_MB = 600L  // devices > 8 GB
        /**
         * A KV budget below this makes llmServerEnsure skip RAM-based sizing and try MIN_CTX_SIZE
         * directly.
         */
        internal const val MIN_KV_BUDGET_MB = 128L           // minimum for KV cache
        /**
         * estimateInputTokens adds this for each image part. Any request whose estimate exceeds
         * LLM_INPUT_TOKEN_LIMIT is refused before generation starts.
         */
        private const val IMAGE_TOKEN_ESTIMATE = 2048      // conservative estimate per image
        private const val LLM_INPUT_TOKEN_LIMIT = 24000
        // Adaptive watchdog — base 60 s + 20 ms/char of input, min 90 s, cap 5 min
        private const val INFERENCE_TIMEOUT_BASE_MS = 60_000L
        /**
         * For a 1,000-char body: 60,000 + 20,000 = 80,000 ms, which is raised to the 90 s floor. A
         * 10,000-char body gives 260 s, and from 12,000 chars on the 300 s cap applies.
         */
        private const val INFERENCE_TIMEOUT_PER_CHAR_MS = 20L
        private const val INFERENCE_TIMEOUT_FLOOR_MS = 90_000L
        private const val INFERENCE_TIMEOUT_CAP_MS = 300_000L
    }

    // Catalog JSON access — implemented with pure Kotlin file I/O.

    /** Invalidate in-memory catalog cache (call after save/delete/update) */
    private fun invalidateCatalogCache() {
        // catalogModels null means the next loadCatalog reads from disk or assets again. Clearing
        // catalogLoadFailed stops llmServerStatus from reporting an old failure until that load
        // decides again.
        catalogModels = null; catalogLoadFailed = false
    }

    /** Load catalog (user on-disk file takes priority over bundled asset). */
    internal fun loadCatalog(): List<JSONObject> {
        // Return cached models if already loaded
        catalogModels?.let { return it }

        // Try user-installed catalog; accepts schema 1.0 and 2.0 through 2.3
        try {
            // The user file comes first. A missing file, unreadable JSON or an unsupported
            // schemaVersion all fall through to the bundled asset. Whichever source wins is
            // cached, so a user file added later is only read after invalidateCatalogCache.
            val userPath = File(getCatalogsDir(), CATALOG_FILENAME)
            if (userPath.exists()) {
                val obj = JSONObject(userPath.readText(Charsets.UTF_8))
                val schema = obj.optString("schemaVersion")
                // This is an exact string match, so any schemaVersion outside these five values is
                // ignored and the bundled asset is tried.
                if (schema == "1.0" || schema == "2.0" || schema == "2.1" || schema == "2.2" || schema == "2.3") {
                    val arr = obj.getJSONArray("llmModels")
                    // getJSONObject throws if any entry is not an object, and the catch below then
                    // drops the whole user file in favour of the bundled asset.
                    val models = (0 until arr.length()).map { arr.getJSONObject(it) }
                    catalogModels = models; catalogProvenanceBundled = false; catalogLoadFailed = false
                    android.util.Log.i("LlmBridge", "Catalog loaded (user, schema $schema): ${models.size} LLM models from ${userPath.absolutePath}")
                    return models
                }
                android.util.Log.e("LlmBridge", "User catalog has unsupported schemaVersion='$schema' -- ignoring (expected 1.0 through 2.3)")
            }
        } catch (e: Exception) {
            android.util.Log.w("LlmBridge", "User catalog load failed: ${e.message}")
        }

        // Fallback to bundled asset
        try {
            // The bundled asset gets the same schema check. Passing it sets the provenance flag to
            // bundled, which is the one case where downloads verify hashes and may use plain HTTP.
            val json = context.assets.open(CATALOG_FILENAME)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val obj = JSONObject(json)
            val schema = obj.optString("schemaVersion")
            if (schema == "1.0" || schema == "2.0" || schema == "2.1" || schema == "2.2" || schema == "2.3") {
                val arr = obj.getJSONArray("llmModels")
                val models = (0 until arr.length()).map { arr.getJSONObject(it) }
                catalogModels = models; catalogProvenanceBundled = true; catalogLoadFailed = false
                android.util.Log.i("LlmBridge", "Catalog loaded (bundled, schema $schema): ${models.size} LLM models from assets/$CATALOG_FILENAME")
                return models
            }
            android.util.Log.e("LlmBridge", "Bundled catalog has unsupported schemaVersion='$schema' -- ignoring (expected 1.0 through 2.3)")
        } catch (e: Exception) {
            android.util.Log.w("LlmBridge", "Bundled catalog load failed: ${e.message}")
        }

        android.util.Log.e("LlmBridge", "ERROR: Catalog JSON not found in assets. AI features will be unavailable.")
        android.util.Log.e("LlmBridge", "Verify $CATALOG_FILENAME is in android/app/src/main/assets/")
        // The empty list is cached as well, so later calls return it at once without trying either
        // source. This lasts until a catalog save or delete calls invalidateCatalogCache.
        catalogLoadFailed = true
        catalogModels = emptyList()
        return emptyList()
    }

    /**
     * Each of these helpers scans the cached catalog for the first entry whose id matches; an id
     * that is not in the catalog gives null.
     */
    private fun catalogGetFilename(modelId: String): String? =
        loadCatalog().firstOrNull { it.optString("id") == modelId }?.optString("filename")

    /**
     * For these optional fields an absent or empty value becomes null, so callers can treat null
     * as "no vision pack" or "no pinned hash".
     */
    private fun catalogGetMmprojFilename(modelId: String): String? =
        loadCatalog().firstOrNull { it.optString("id") == modelId }?.optString("mmprojFilename", "")?.takeIf { it.isNotEmpty() }

    private fun catalogGetSha256(modelId: String): String? =
        loadCatalog().firstOrNull { it.optString("id") == modelId }?.optString("sha256", "")?.takeIf { it.isNotEmpty() }

    private fun catalogGetMmprojSha256(modelId: String): String? =
        loadCatalog().firstOrNull { it.optString("id") == modelId }?.optString("mmprojSha256", "")?.takeIf { it.isNotEmpty() }

    /**
     * True when the cached catalog came from the bundled asset.
     * Calls loadCatalog() to warm the cache; the returned list is intentionally discarded.
     */
    private fun catalogProvenanceIsBundled(): Boolean {
        loadCatalog()
        // Downloads and verifyDownloadDigest read provenance only through this method. A user
        // catalog therefore never turns on hash checks or plain-HTTP downloads, even if it lists
        // hashes.
        return catalogProvenanceBundled
    }

    /**
     * Returns the raw asset text as a JSON-quoted string inside data, so the page must parse data
     * a second time. The in-memory cache is neither read nor changed.
     */
    @JavascriptInterface fun catalogLoadBundled(): String {
        return try {
            val data = context.assets.open(CATALOG_FILENAME)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            "{\"success\":true,\"data\":${JSONObject.quote(data)}}"
        } catch (e: Exception) {
            "{\"success\":false,\"error\":\"${esc(e.message)}\"}"
        }
    }

    /**
     * Reads the file fresh on each call rather than from the cache. It therefore shows what is on
     * disk even when loadCatalog rejected that file's schema.
     */
    @JavascriptInterface fun catalogLoadUser(): String {
        return try {
            val userPath = File(getCatalogsDir(), CATALOG_FILENAME)
            if (userPath.exists()) {
                val data = userPath.readText(Charsets.UTF_8)
                "{\"success\":true,\"data\":${JSONObject.quote(data)}}"
            } else {
                "{\"success\":false,\"error\":\"User catalog not found\"}"
            }
        } catch (e: Exception) {
            "{\"success\":false,\"error\":\"${esc(e.message)}\"}"
        }
    }

    /**
     * The text is written as given and replaces any existing file. Its schemaVersion is only
     * checked when loadCatalog next reads it, and a rejected file makes that load fall back to the
     * bundled asset.
     */
    @JavascriptInterface fun catalogSaveUser(json: String): String {
        return try {
            val userPath = File(getCatalogsDir(), CATALOG_FILENAME)
            userPath.writeText(json, Charsets.UTF_8)
            invalidateCatalogCache()
            android.util.Log.i("LlmBridge", "User catalog saved (${json.length} bytes)")
            "{\"success\":true}"
        } catch (e: Exception) {
            "{\"success\":false,\"error\":\"${esc(e.message)}\"}"
        }
    }

    /**
     * Deleting a file that does not exist still reports success. After invalidation, the next
     * loadCatalog uses the bundled asset and so sets provenance back to bundled.
     */
    @JavascriptInterface fun catalogDeleteUser(): String {
        try {
            val userPath = File(getCatalogsDir(), CATALOG_FILENAME)
            if (userPath.exists()) userPath.delete()
            invalidateCatalogCache()
            android.util.Log.i("LlmBridge", "User catalog deleted")
            return "{\"success\":true}"
        } catch (e: Exception) {
            return "{\"success\":false,\"error\":\"${esc(e.message)}\"}"
        }
    }

    @JavascriptInterface fun catalogFetchRemote(url: String): String {
        // Catalog updates are only accepted over HTTPS
        if (!url.startsWith("https://")) {
            return "{\"success\":false,\"error\":\"HTTPS required for catalog updates\"}"
        }
        return try {
            val client = URL(url).openConnection() as HttpURLConnection
            client.instanceFollowRedirects = true
            client.connectTimeout = 15_000
            client.readTimeout = 30_000
            client.setRequestProperty("Accept", "application/json")
            // This runs on the WebView's JavaScript bridge thread, so the page's call waits until
            // the request finishes or times out: 15 s to connect, 30 s between reads.
            client.connect()
            // Any status other than exactly 200 is a failure. Only these failures carry
            // statusCode, which lets the page tell HTTP errors from exceptions.
            if (client.responseCode != 200) {
                client.disconnect()
                "{\"success\":false,\"error\":\"HTTP ${client.responseCode}\",\"statusCode\":${client.responseCode}}"
            } else {
                val data = client.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                "{\"success\":true,\"data\":${org.json.JSONObject.quote(data)},\"statusCode\":${client.responseCode}}"
            }
        } catch (e: Exception) {
            "{\"success\":false,\"error\":\"${esc(e.message)}\"}"
        }
    }

    // --- LLM Model Management: download/select/delete/status ---

    @JavascriptInterface
    fun llmDeleteModel(): String {
        // Targets the selected catalog model only, never a custom path. The unload is launched
        // before the filename is resolved, so it is queued even when the call then returns an
        // error.
        scope.launch { inference.unload() }
        val filename = catalogGetFilename(getSelectedModelId())
            ?: return "{\"success\":false,\"error\":\"unknown model\"}"
        if (!_isSafeModelFilename(filename)) return "{\"success\":false,\"error\":\"unsafe filename\"}"
        val filePath = File(getModelsDir(), filename)
        try { if (filePath.exists()) filePath.delete() } catch (e: Exception) { return "{\"success\":false,\"error\":\"${esc(e.message)}\"}" }
        android.util.Log.i("LlmBridge", "Model deleted: ${esc(filePath.absolutePath)}")
        return "{\"success\":true}"
    }

    /** Returns true if [filename] is safe to use as a path component in getModelsDir(). */
    private fun _isSafeModelFilename(filename: String): Boolean {
        // Accepts only a single plain name: no separators, NUL or line breaks, no leading dot or
        // dash, at most 200 chars, and a .gguf suffix in any letter case. For example model.GGUF
        // passes, while ../x.gguf, .hidden.gguf and sub/x.gguf are refused.
        if (filename.isEmpty() || filename.length > 200) return false
        if (filename.startsWith(".") || filename.startsWith("-")) return false
        if (filename.contains('/') || filename.contains('\\') ||
            filename.contains('\u0000') || filename.contains('\n') || filename.contains('\r')) return false
        if (!filename.lowercase().endsWith(".gguf")) return false
        return true
    }

    // Delete a specific model file by filename
    @JavascriptInterface
    fun llmDeleteModelFile(filename: String?): String {
        if (filename.isNullOrBlank()) return "{\"success\":false,\"error\":\"empty filename\"}"
        if (!_isSafeModelFilename(filename)) return "{\"success\":false,\"error\":\"unsafe filename\"}"
        val filePath = File(getModelsDir(), filename)
        // Because the name holds no separator, File(dir, name) has dir as its parent, and
        // File.equals compares the path strings of the two File objects.
        if (filePath.parentFile != getModelsDir()) return "{\"success\":false,\"error\":\"path traversal blocked\"}"
        try {
            // Unloads only when this exact file is the loaded model, compared by absolute path.
            // Errors from these queries are swallowed, so the delete still runs.
            if (inference.isModelLoaded && inference.getLoadedModelPath() == filePath.absolutePath) {
                scope.launch { inference.unload() }
            }
        } catch (_: Exception) {}
        try {
            // existed lets the page tell a real delete from a call on a file that was already
            // gone; both cases report success.
            val existed = filePath.exists()
            if (existed) filePath.delete()
            android.util.Log.i("LlmBridge", "llmDeleteModelFile: existed=$existed, path=${esc(filePath.absolutePath)}")
            return "{\"success\":true,\"existed\":$existed}"
        } catch (e: Exception) { return "{\"success\":false,\"error\":\"${esc(e.message)}\"}" }
    }

    // Checks whether a model file exists in the models dir
    @JavascriptInterface
    fun llmModelFileExists(filename: String?): String {
        if (filename.isNullOrBlank()) return "{\"exists\":false,\"error\":\"empty filename\"}"
        if (!_isSafeModelFilename(filename)) return "{\"exists\":false,\"error\":\"unsafe filename\"}"
        val filePath = File(getModelsDir(), filename)
        // Directories, missing files and anything whose parent is not the models dir all report
        // exists false. sizeBytes is the on-disk length in bytes.
        if (!filePath.exists() || !filePath.isFile || filePath.parentFile != getModelsDir()) return "{\"exists\":false}"
        return "{\"exists\":true,\"path\":\"${esc(filePath.absolutePath)}\",\"sizeBytes\":${filePath.length()}}"
    }

    // --- Mmproj (vision projector) management ---

    @JavascriptInterface fun llmDeleteMmproj(): String {
        // A selected model with no vision pack in the catalog counts as success, since there is
        // nothing to delete. The unload is queued before the lookup, as in llmDeleteModel.
        scope.launch { inference.unload() }
        val filename = catalogGetMmprojFilename(getSelectedModelId())
            ?: return "{\"success\":true}"
        if (!_isSafeModelFilename(filename)) return "{\"success\":false,\"error\":\"unsafe filename\"}"
        return try {
            val file = File(getModelsDir(), filename)
            if (file.exists()) {
                file.delete()
                android.util.Log.i("LlmBridge", "mmproj deleted: ${esc(file.absolutePath)}")
            }
            "{\"success\":true}"
        } catch (e: Exception) {
            "{\"success\":false,\"error\":\"${esc(e.message)}\"}"
        }
    }

    // --- Server binary management: no-ops in JNI architecture ---

    @JavascriptInterface fun llmServerBinaryInstalled(): String {
        // Always reports installed. The version is the backend's build value, or jni when there is
        // none, prefixed with jni-.
        val info = inference.getBackendInfo()
        val version = info.optString("build", "jni")
        return "{\"installed\":true,\"version\":\"jni-$version\"}"
    }

    /**
     * All three parameters are ignored. The completion callback fires right away with sizeBytes 0,
     * so a page waiting on _llmDownloadComplete finishes its flow, and the started status matches
     * the real download methods.
     */
    @JavascriptInterface fun llmDownloadServerBinary(url: String, versionTag: String, compressed: String): String {
        // No-op: JNI llama.cpp is bundled in APK — no separate binary to download
        android.util.Log.i("LlmBridge", "llmDownloadServerBinary: no-op (JNI is bundled in APK)")
        sendDownloadComplete("{\"success\":true,\"sizeBytes\":0}")
        return "{\"status\":\"started\"}"
    }

    // --- Model file management ---
    // Model path is resolved via getModelPath() which checks catalog + custom

    @JavascriptInterface fun llmModelInstalled(): String {
        // The no-argument form passes null, which means the currently selected model.
        return llmModelInstalled(null)
    }

    // Null checks the currently selected model.
    @JavascriptInterface fun llmModelInstalled(modelId: String?): String {
        // Checks only that the file exists, not its size or hash, and ignores any custom model
        // path. An id that is not in the catalog reports installed false with no path.
        val filename = catalogGetFilename(modelId ?: getSelectedModelId())
            ?: return "{\"installed\":false}"
        val filePath = File(getModelsDir(), filename)
        val exists = filePath.exists()
        return "{\"installed\":$exists,\"path\":\"${esc(filePath.absolutePath)}\"}"
    }

    @JavascriptInterface fun llmGetSelectedModel(): String {
        return "{\"selectedModelId\":\"${getSelectedModelId()}\"}";
    }

    @JavascriptInterface fun llmSelectModel(modelId: String): String {
        // commit() so the selection is persisted before success is reported
        prefs.edit().putString("selectedModelId", modelId).commit()
        android.util.Log.i("LlmBridge", "Model selected: $modelId")
        // Unload the current model if a different one was selected
        try {
            // Unloads only when a model is loaded and its path differs from the newly resolved
            // one. getModelPath prefers an existing custom model, so while one is set, switching
            // catalog models resolves to the same path and nothing is unloaded.
            if (inference.isModelLoaded) {
                val loadedPath = inference.getLoadedModelPath()
                val newPath = getModelPath()
                if (loadedPath != null && loadedPath != newPath) {
                    scope.launch { inference.unload() }
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("LlmBridge", "Unload during model switch failed (non-fatal): ${esc(e.message)}")
        }
        return "{\"success\":true,\"selectedModelId\":\"$modelId\"}"
    }

    /**
     * Flow: resolve and vet the filename, decide whether plain HTTP is allowed, then on the IO
     * scope stream into name.partial while hashing, verify, rename to the final name and record
     * the digest. The call returns started at once, and every later outcome arrives through
     * _llmDownloadComplete.
     */
    @JavascriptInterface fun llmDownloadModel(url: String, modelId: String): String {
        val filename = catalogGetFilename(modelId) ?: return "{\"success\":false,\"error\":\"Unknown model ID: $modelId\"}"
        if (!_isSafeModelFilename(filename)) return "{\"success\":false,\"error\":\"unsafe filename\"}"
        val destFile = File(getModelsDir(), filename)
        val partialFile = File(destFile.absolutePath + ".partial")
        // Plain HTTP passes only when the bundled catalog pins a sha256 for this model, the only
        // case that verifyDownloadDigest actually compares. A user catalog with a hash still needs
        // HTTPS.
        val expectedSha256 = catalogGetSha256(modelId) // null when the catalog has no hash
        // Without a pinned hash from the bundled catalog the data can't be verified, so it must come over HTTPS
        if (!url.startsWith("https://") && (expectedSha256 == null || !catalogProvenanceIsBundled())) return "{\"success\":false,\"error\":\"HTTPS required for unverified downloads\"}"
        android.util.Log.i("LlmBridge", "Starting async download: $url → ${esc(destFile.absolutePath)}")

        scope.launch {
            try {
                getModelsDir().mkdirs()

                val client = URL(url).openConnection() as HttpURLConnection
                client.instanceFollowRedirects = true
                client.connectTimeout = 30_000
                client.readTimeout = 30_000
                client.connect()

                // Redirects are followed during connect, so this is the final response's code. On
                // this path no .partial file is created.
                if (client.responseCode != 200) {
                    client.disconnect()
                    sendDownloadComplete("{\"success\":false,\"error\":\"HTTP ${client.responseCode}\"}")
                    return@launch
                }

                // contentLengthLong is -1 when the server sends no length. In that case percent
                // stays 0, so only one progress event is sent for the whole download.
                val totalBytes = client.contentLengthLong
                var receivedBytes = 0L
                var lastPercent = -1
                val digest = MessageDigest.getInstance("SHA-256")

                client.inputStream.use { input ->
                    FileOutputStream(partialFile).use { fos ->
                        val buffer = ByteArray(65536)
                        var bytesRead: Int
                        // Each chunk goes to the file and then to the digest, so the hash covers
                        // exactly the bytes written to .partial.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            fos.write(buffer, 0, bytesRead)
                            digest.update(buffer, 0, bytesRead)
                            receivedBytes += bytesRead

                            // Throttle: one evaluateJavascript call per 1% change
                            val percent = if (totalBytes > 0) minOf(99, (receivedBytes * 100 / totalBytes).toInt()) else 0
                            // Capped at 99, so 100 is never reported before verification and
                            // renaming. For example, 734,003,200 of 1,468,006,400 bytes gives 50.
                            // Multiplying before dividing yields whole percents without floating
                            // point.
                            if (percent > lastPercent) {
                                lastPercent = percent
                                sendProgress("llm:downloadProgress", receivedBytes, totalBytes, percent)
                            }
                        }
                    }
                }

                // Finalize: verify integrity, rename .partial
                val hashHex = digest.digest().joinToString("") { "%02x".format(it) }

                // Mismatch → delete and reject
                if (!verifyDownloadDigest(expectedSha256, hashHex, "model $modelId")) {
                    // On rejection only the .partial file is deleted. The final name is never
                    // touched, so an earlier good install survives a failed re-download.
                    partialFile.delete()
                    sendDownloadComplete("{\"success\":false,\"integrityFailure\":true,\"error\":\"Integrity verification failed for model $modelId: the downloaded data did not match its published fingerprint and was discarded. A single retry is reasonable for a network glitch, but repeated failures indicate a compromised source or connection -- do not keep retrying.\"}")
                    return@launch
                }

                // Runs only after verification, so when a hash is pinned the final name never
                // holds unchecked bytes.
                val finalized = finalizeDownloadedFile(partialFile, destFile)
                if (!finalized) {
                    android.util.Log.e("LlmBridge", "Download finalize failed: ${esc(destFile.name)}")
                    sendDownloadComplete("{\"success\":false,\"error\":\"Finalize failed: model file was not written\"}")
                    return@launch
                }
                // Persist the computed SHA-256 next to the installed file
                recordInstalledDigest(destFile, hashHex, "model $modelId")
                android.util.Log.i("LlmBridge", "Download complete: ${destFile.length() / 1024 / 1024} MB")

                sendDownloadComplete("{\"success\":true,\"sizeBytes\":${destFile.length()},\"path\":\"${esc(destFile.absolutePath)}\"}")

            } catch (e: Exception) {
                android.util.Log.e("LlmBridge", "Download failed: ${esc(e.message)}")
                // Any exception, including a connection dropped mid-stream, deletes the .partial
                // file. There is no resume: a retry starts from zero.
                partialFile.delete()
                sendDownloadComplete("{\"success\":false,\"error\":\"${esc(e.message)}\"}")
            }
        }

        // Returned before the coroutine has done any work. Both download kinds report their end
        // through the same window._llmDownloadComplete handler.
        return "{\"status\":\"started\"}"
    }

    /** Downloads the mmproj (vision projector) GGUF for [modelId]. */
    @JavascriptInterface fun llmDownloadMmproj(url: String, modelId: String): String {
        // Same flow as llmDownloadModel, but keyed on the catalog's mmprojFilename and
        // mmprojSha256, with progress sent under llm:mmprojDownloadProgress. A model with no
        // vision pack is refused before any network work.
        val mmprojFilename = catalogGetMmprojFilename(modelId)
            ?: return "{\"success\":false,\"error\":\"No vision pack for model: $modelId\"}"
        if (!_isSafeModelFilename(mmprojFilename)) return "{\"success\":false,\"error\":\"unsafe filename\"}"
        val destFile = File(getModelsDir(), mmprojFilename)
        val partialFile = File(destFile.absolutePath + ".partial")
        // The same HTTPS rule as for models: plain HTTP needs a pinned projector hash from the
        // bundled catalog.
        val mmprojSha = catalogGetMmprojSha256(modelId)
        // Without a pinned hash from the bundled catalog the data can't be verified, so it must come over HTTPS
        if (!url.startsWith("https://") && (mmprojSha == null || !catalogProvenanceIsBundled())) return "{\"success\":false,\"error\":\"HTTPS required for unverified downloads\"}"
        android.util.Log.i("LlmBridge", "Starting async mmproj download: $url → ${esc(destFile.absolutePath)}")

        scope.launch {
            try {
                getModelsDir().mkdirs()

                val client = URL(url).openConnection() as HttpURLConnection
                client.instanceFollowRedirects = true
                client.connectTimeout = 30_000
                client.readTimeout = 30_000
                client.connect()

                if (client.responseCode != 200) {
                    client.disconnect()
                    sendDownloadComplete("{\"success\":false,\"error\":\"HTTP ${client.responseCode}\"}")
                    return@launch
                }

                val totalBytes = client.contentLengthLong
                var receivedBytes = 0L
                var lastPercent = -1
                val digest = MessageDigest.getInstance("SHA-256")

                client.inputStream.use { input ->
                    FileOutputStream(partialFile).use { fos ->
                        val buffer = ByteArray(65536)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            fos.write(buffer, 0, bytesRead)
                            digest.update(buffer, 0, bytesRead)
                            receivedBytes += bytesRead

                            val percent = if (totalBytes > 0) minOf(99, (receivedBytes * 100 / totalBytes).toInt()) else 0
                            if (percent > lastPercent) {
                                lastPercent = percent
                                sendProgress("llm:mmprojDownloadProgress", receivedBytes, totalBytes, percent)
                            }
                        }
                    }
                }

                // Lowercase hex of the 32-byte SHA-256, so 64 chars. verifyDownloadDigest compares
                // it ignoring case, so an upper-case catalog hash also matches.
                val hashHex = digest.digest().joinToString("") { "%02x".format(it) }

                // Mismatch → delete and reject
                if (!verifyDownloadDigest(mmprojSha, hashHex, "mmproj $modelId")) {
                    partialFile.delete()
                    sendDownloadComplete("{\"success\":false,\"integrityFailure\":true,\"error\":\"Integrity verification failed for the $modelId vision file: the downloaded data did not match its published fingerprint and was discarded. A single retry is reasonable for a network glitch, but repeated failures indicate a compromised source or connection -- do not keep retrying.\"}")
                    return@launch
                }

                val mmprojFinalized = finalizeDownloadedFile(partialFile, destFile)
                if (!mmprojFinalized) {
                    android.util.Log.e("LlmBridge", "Mmproj finalize failed: ${esc(destFile.name)}")
                    sendDownloadComplete("{\"success\":false,\"error\":\"Finalize failed: vision pack was not written\"}")
                    return@launch
                }
                // Persist the mmproj digest too
                recordInstalledDigest(destFile, hashHex, "mmproj $modelId")
                android.util.Log.i("LlmBridge", "Mmproj download complete: ${destFile.length() / 1024 / 1024} MB")

                // Unload model to force reload with vision support
                if (inference.isModelLoaded) {
                    android.util.Log.i("LlmBridge", "Unloading model to reload with vision support...")
                    // llmServerEnsure skips loading whenever the loaded model path matches,
                    // whatever the projector state. Without this unload, a running model would
                    // stay without vision until something else unloaded it.
                    inference.unload()
                }

                sendDownloadComplete("{\"success\":true,\"sizeBytes\":${destFile.length()},\"path\":\"${esc(destFile.absolutePath)}\"}")

            } catch (e: Exception) {
                android.util.Log.e("LlmBridge", "Mmproj download failed: ${esc(e.message)}")
                partialFile.delete()
                sendDownloadComplete("{\"success\":false,\"error\":\"${esc(e.message)}\"}")
            }
        }

        return "{\"status\":\"started\"}"
    }

    /** Check if the current model supports vision (mmproj file exists). */
    @JavascriptInterface
    fun llmMmprojInstalled(): String {
        val selectedId = getSelectedModelId()
        // The three fields are independent: isVisionModel comes from the catalog alone, installed
        // from the file on disk, and visionCompiled from the native backend's info.
        val visionCompiled = inference.getBackendInfo().optBoolean("vision_compiled", false)
        val mmprojFilename = catalogGetMmprojFilename(selectedId)
        if (mmprojFilename == null) {
            android.util.Log.d("LlmBridge", "llmMmprojInstalled: model $selectedId has no mmproj in catalog")
            return "{\"installed\":false,\"isVisionModel\":false,\"visionCompiled\":$visionCompiled}"
        }
        val file = File(getModelsDir(), mmprojFilename)
        val exists = file.exists()
        // Whole megabytes by integer division, so a 700 KB file reports 0.
        val sizeMB = if (exists) file.length() / (1024 * 1024) else 0L
        android.util.Log.i("LlmBridge", "llmMmprojInstalled: model=$selectedId, file=$mmprojFilename, exists=$exists, size=${sizeMB}MB, visionCompiled=$visionCompiled")
        return "{\"installed\":$exists,\"isVisionModel\":true,\"visionCompiled\":$visionCompiled,\"path\":\"${esc(file.absolutePath)}\",\"sizeMB\":$sizeMB}"
    }

    // --- Server lifecycle: delegate to inference ---

    @JavascriptInterface fun llmServerStatus(): String {
        // port is always 0. running mirrors whether a model is loaded, and ctxSize is
        // lastEffectiveCtx, which keeps MAX_CTX_SIZE until a successful load sets it.
        return "{\"running\":${inference.isModelLoaded},\"port\":0,\"ctxSize\":$lastEffectiveCtx,\"catalogLoadFailed\":$catalogLoadFailed}"
    }

    /**
     * Blocking load on the JavaScript bridge thread. The context is the page's request clamped to
     * 2,048..8,192, then reduced to what estimated free RAM can hold for the KV cache, in
     * 256-token steps.
     */
    @JavascriptInterface fun llmServerEnsure(ctxSize: String?): String {
        val modelPath = getModelPath()
        // A loaded model only counts as running when its path equals the one getModelPath now
        // resolves; any other loaded model leads to a fresh load below.
        val loadedModelPath = inference.getLoadedModelPath()

        // Short circuit only when the loaded model is the selected one — compare file paths
        if (inference.isModelLoaded && modelPath != null && loadedModelPath == modelPath) {
            resetIdleTimer()
            return "{\"success\":true,\"status\":\"already_running\"}"
        }

        // Resolved again here. The file must exist, so a catalog model that was never downloaded
        // reports model_not_installed.
        val modelPathToLoad = getModelPath()
        if (modelPathToLoad == null || !File(modelPathToLoad).exists()) {
            return "{\"success\":false,\"error\":\"model_not_installed\",\"message\":\"AI model not installed. Download it from Settings.\"}"
        }

        // For example, "6000" gives 6,000, "16000" is clamped to 8,192 and "1000" to 2,048, while
        // null or "abc" fall back to 4,096.
        val requestedCtx = try { ctxSize?.toIntOrNull() ?: DEFAULT_CTX_SIZE } catch (_: Exception) { DEFAULT_CTX_SIZE }
        val effectiveCtx = requestedCtx.coerceIn(MIN_CTX_SIZE, MAX_CTX_SIZE)
        android.util.Log.i("LlmBridge", "[sync] raw ctxSize from JS='${ctxSize}', parsedCtx=$requestedCtx, requestedCtx=$effectiveCtx, MAX_CTX_SIZE=${MAX_CTX_SIZE}")

        android.util.Log.i("LlmBridge", "llmServerEnsure: requested ctx=$ctxSize, effective=$effectiveCtx")

        // RAM-based context sizing
        val modelFile = File(modelPathToLoad)
        val mmprojPath = getMmprojPath()
        val mmprojFile = mmprojPath?.let { File(it) }
        // File sizes are truncated to whole MB. A projector that is listed but missing counts as
        // 0.
        val modelSizeMB = modelFile.length() / (1024 * 1024)
        val mmprojSizeMB = if (mmprojFile != null && mmprojFile.exists()) mmprojFile.length() / (1024 * 1024) else 0L
        val ramInfo = getDeviceMemoryMB()
        val totalMemoryMB = ramInfo.first
        val availMemoryMB = ramInfo.second

        // Resident estimate: 65% of the file sizes plus a fixed 256 MB
        val kvCacheMin = 256L
        val combinedSizeMB = modelSizeMB + mmprojSizeMB
        // For example, a 2,500 MB model plus a 500 MB projector: 3,000 × 0.65 = 1,950, plus 256
        // gives 2,206 MB.
        val estimatedResidentMB = (combinedSizeMB * 0.65).toLong() + kvCacheMin

        // On an 8,000 MB device with 4,000 MB available: the safety buffer is 800, usable is
        // 3,200, and with the 2,206 MB resident above the KV budget is 994 MB. The budget goes
        // negative when little memory is available.
        val safetyBufferMB = if (totalMemoryMB <= 8192) SAFETY_BUFFER_LOW_RAM_MB else SAFETY_BUFFER_HIGH_RAM_MB
        val usableMB = availMemoryMB - safetyBufferMB
        val kvCacheBudgetMB = usableMB - estimatedResidentMB

        android.util.Log.i("LlmBridge", "model=${modelSizeMB}MB, mmproj=${mmprojSizeMB}MB, resident=${estimatedResidentMB}MB, avail=${availMemoryMB}MB, safety=${safetyBufferMB}MB, usable=${usableMB}MB, kvBudget=${kvCacheBudgetMB}MB")

        // Log mmproj state; only an existing mmproj is passed to the loader
        val loadMmprojPath: String? = if (mmprojPath != null) {
            val exists = mmprojFile?.exists() == true
            val size = if (exists && mmprojFile != null) mmprojFile.length() / (1024 * 1024) else 0L
            android.util.Log.i("LlmBridge", "mmproj path=$mmprojPath, exists=$exists, size=${size}MB")
            _jsLog("mmproj found=$exists, path=$mmprojPath, size=${size}MB")
            if (exists) mmprojPath else null
        } else {
            val selectedId = getSelectedModelId()
            android.util.Log.i("LlmBridge", "No mmproj for model $selectedId (not a vision model or mmproj not downloaded)")
            _jsLog("No mmproj for model $selectedId")
            null
        }

        // Adjust effective context based on available RAM
        var lowKvBudget = false
        // Below MIN_KV_BUDGET_MB a load is still tried at MIN_CTX_SIZE. The exception is a model
        // file larger than total RAM, which is refused: a 9,000 MB file on an 8,000 MB device
        // reports 8.8 GB against 7.8 GB.
        if (kvCacheBudgetMB < MIN_KV_BUDGET_MB) {
            // If the model file alone exceeds total RAM, no amount of clamping helps
            if (modelSizeMB > totalMemoryMB) {
                val modelGB = String.format("%.1f", modelSizeMB / 1024.0)
                val ramGB = String.format("%.1f", totalMemoryMB / 1024.0)
                android.util.Log.w("LlmBridge", "Model file (${modelSizeMB}MB) exceeds total RAM (${totalMemoryMB}MB)")
                return "{\"success\":false,\"error\":\"insufficient_memory\",\"message\":\"Not enough memory to load this model. Model is $modelGB GB but device only has $ramGB GB total RAM.\"}";
            }
            android.util.Log.w("LlmBridge", "Low kvBudget (${kvCacheBudgetMB}MB), attempting minimum context")
            lowKvBudget = true
        }

        // KV cost per token, estimated from the catalog's RAM figure and max context
        val selectedId = getSelectedModelId()
        // Uses the selected catalog entry even when a custom model file is loaded. Without an
        // entry, ramGB falls back to 3.0 and ctx to 32,768.
        val catalogEntry = loadCatalog().firstOrNull { it.optString("id") == selectedId }
        val modelGB = (catalogEntry?.optDouble("ramGB", 3.0) ?: 3.0)
        val catSizeMB = (modelGB * 1024).toLong()
        val catalogMaxCtx = catalogEntry?.optLong("ctx", 32768L) ?: 32768L
        // The part of the catalog RAM figure above the resident estimate, but at least 256 MB, is
        // spread over the catalog context. For example, ramGB 4.0 gives 4,096 MB, and (4,096 −
        // 2,206) / 32,768 ≈ 0.0577 MB per token.
        val kvPerToken = maxOf((catSizeMB - estimatedResidentMB), kvCacheMin).toDouble() / catalogMaxCtx.toDouble()

        var finalCtx: Int
        val maxCtxFromRam: Long
        if (lowKvBudget) {
            finalCtx = MIN_CTX_SIZE
            maxCtxFromRam = 0L
        } else {
            // Max affordable context at 256-token granularity
            maxCtxFromRam = (kvCacheBudgetMB / kvPerToken).toLong()
            val clampedCtx = minOf(effectiveCtx.toLong(), maxCtxFromRam)
            // The MIN_CTX_SIZE lower bound wins over the RAM limit, so a tight budget that is
            // still above the minimum loads 2,048 tokens. The division and multiplication by 256
            // floor the result to a 256 boundary.
            finalCtx = ((clampedCtx.coerceIn(MIN_CTX_SIZE.toLong(), effectiveCtx.toLong())) / 256 * 256).toInt()
            if (finalCtx < MIN_CTX_SIZE) finalCtx = MIN_CTX_SIZE
        }

        // wasReduced compares against the clamped request, not the raw ctxSize, so asking for
        // 16,000 and getting 8,192 does not count as reduced.
        val wasReduced = finalCtx < effectiveCtx
        if (wasReduced) {
            val kvPerTokenStr = String.format("%.4f", kvPerToken)
            android.util.Log.w("LlmBridge", "Context REDUCED from $effectiveCtx to $finalCtx (kvBudget=${kvCacheBudgetMB}MB, maxCtxFromRam=$maxCtxFromRam, kvPerToken=${kvPerTokenStr}MB)")
        } else {
            android.util.Log.i("LlmBridge", "Context OK at $finalCtx (kvBudget=${kvCacheBudgetMB}MB)")
        }

        // Chunk size for dispatcher — proportional to context
        val adaptedChunkWords = ((finalCtx * 0.4).toLong() / 1.3).toLong().coerceIn(500L, 10000L)

        // adaptedChunkWords above is only reported back to the page: 0.4 × finalCtx, truncated,
        // divided by 1.3 and kept within 500..10,000. So 4,096 gives 1,638 / 1.3 = 1,260 and 2,048
        // gives 630.
        val threadCount = getOptimalThreadCount()
        val mmprojDisplay = loadMmprojPath ?: "none"
        android.util.Log.i("LlmBridge", "Loading model: ctx=$finalCtx, threads=$threadCount, mmproj=$mmprojDisplay")
        _jsLog("loadModel ctx=$finalCtx threads=$threadCount mmproj=${if (loadMmprojPath != null) "YES" else "NONE"}")

        return try {
            // runBlocking holds the bridge thread until the native load returns. The success value
            // of the result is reported as loadMs.
            val result = runBlocking {
                inference.loadModel(modelPathToLoad, finalCtx, threadCount, loadMmprojPath)
            }
            val error = result.exceptionOrNull()
            if (error == null) {
                val loadMs = result.getOrThrow()
                resetIdleTimer()
                // The idle timer restarts and lastEffectiveCtx changes only on a successful load,
                // so a failed load leaves the status at the previous context.
                lastEffectiveCtx = finalCtx
                "{\"success\":true,\"status\":\"started\",\"loadMs\":$loadMs,\"requestedCtx\":$effectiveCtx,\"effectiveCtx\":$finalCtx,\"ctxReduced\":$wasReduced,\"adaptedChunkWords\":$adaptedChunkWords,\"availableRamMB\":$availMemoryMB,\"kvBudgetMB\":$kvCacheBudgetMB}"
            } else {
                "{\"success\":false,\"error\":\"${esc(error.message)}\"}"
            }
        } catch (e: Exception) {
            "{\"success\":false,\"error\":\"${esc(e.message)}\"}"
        }
    }

    /**
     * Same early exits as llmServerEnsure, each reported both through the named callback and
     * through the return value. The sizing and loading are then handed to ensureServerAsync with
     * the already resolved path, and the page gets accepted at once.
     */
    @JavascriptInterface fun llmServerEnsureAsync(ctxSize: String?, jsCallbackName: String): String {
        val modelPath = getModelPath()
        val loadedModelPath = inference.getLoadedModelPath()

        // Short circuit only when the loaded model is the selected one — compare file paths
        if (inference.isModelLoaded && modelPath != null && loadedModelPath == modelPath) {
            resetIdleTimer()
            _jsCallback(jsCallbackName, "{\"success\":true,\"status\":\"already_running\"}")
            return "{\"success\":true,\"status\":\"already_running\"}"
        }

        val modelPathToLoad = getModelPath()
        if (modelPathToLoad == null || !File(modelPathToLoad).exists()) {
            val err = "{\"success\":false,\"error\":\"model_not_installed\",\"message\":\"AI model not installed. Download it from Settings.\"}"
            _jsCallback(jsCallbackName, err)
            return err
        }

        scope.launch { ensureServerAsync(ctxSize, modelPathToLoad, jsCallbackName) }
        return "{\"accepted\":true}"
    }

    /**
     * Also cancels the idle timer, since nothing will be left to unload. The unload itself runs on
     * the IO scope after this returns.
     */
    @JavascriptInterface fun llmServerStop(): String {
        cancelIdleTimer()
        scope.launch { inference.unload() }
        return "{\"success\":true}"
    }

    // --- Streaming chat ---

    @JavascriptInterface
    fun llmFetchStream(url: String, method: String, headersJson: String, body: String, jsCallbackName: String): String {
        // url, method and headersJson are not read; only the body is parsed. Each piece reaches
        // the page as a parsed object through StreamingListener on jsCallbackName.
        resetIdleTimer()
        if (!inference.isModelLoaded) {
            _streamCallback(jsCallbackName, "{\"error\":\"Model not loaded\"}")
            return "{\"success\":false}"
        }

        val messagesStr: String; val temperature: Float; val maxTokens: Int
        val topK: Int; val topP: Float; val repeatPenalty: Float

        try {
            val json = JSONObject(body)
            messagesStr = (json.optJSONArray("messages") ?: JSONArray()).toString()
            // Defaults when a field is absent: temperature 0.7 here (0.3 in llmFetch and
            // llmFetchAsync), max_tokens -1, top_k 40, top_p 0.95 and repeat_penalty 1.0. A body
            // that is not a JSON object is reported to the callback and refused.
            temperature = json.optDouble("temperature", 0.7).toFloat()
            maxTokens = json.optInt("max_tokens", -1)
            topK = json.optInt("top_k", 40)
            topP = json.optDouble("top_p", 0.95).toFloat()
            repeatPenalty = json.optDouble("repeat_penalty", 1.0).toFloat()
        } catch (e: Exception) {
            _streamCallback(jsCallbackName, "{\"error\":\"Invalid request body: ${esc(e.message)}\"}")
            return "{\"success\":false}"
        }

        // Reject oversized inputs before they reach the native backend
        val estimatedTokens = estimateInputTokens(JSONArray(messagesStr))
        // The serialised messages are parsed again only for this count; see estimateInputTokens
        // for the arithmetic.
        if (estimatedTokens > LLM_INPUT_TOKEN_LIMIT) {
            android.util.Log.w("LlmBridge", "llmFetchStream: input too long ($estimatedTokens est. tokens > $LLM_INPUT_TOKEN_LIMIT) — refusing to prevent SSM ggml_abort")
            _streamCallback(jsCallbackName, "{\"error\":\"The note is too long for AI processing on this device (estimated $estimatedTokens tokens, limit $LLM_INPUT_TOKEN_LIMIT). Shorten the note or select a smaller section.\"}")
            return "{\"success\":false}"
        }

        android.util.Log.d("LlmBridge", "llmFetchStream: starting streaming inference, temp=$temperature, max=$maxTokens, topK=$topK, topP=$topP, repPen=$repeatPenalty")

        val modelId = getSelectedModelId()
        // Based on the length of the whole body, including sampling fields and any inline base64
        // image data. Large images therefore push the timeout toward the 300 s cap.
        val adaptiveTimeoutMs = maxOf(
            INFERENCE_TIMEOUT_FLOOR_MS,
            minOf(INFERENCE_TIMEOUT_CAP_MS, INFERENCE_TIMEOUT_BASE_MS + body.length * INFERENCE_TIMEOUT_PER_CHAR_MS)
        )
        _jsLog("llmFetchStream: launching coroutine for $modelId, temp=$temperature, max=$maxTokens, msgs=${messagesStr.length} chars, timeout=${adaptiveTimeoutMs / 1000}s")

        scope.launch {
            try {
                _jsLog("llmFetchStream: coroutine started on thread=" + Thread.currentThread().name)

                // Watchdog: reports a stall if no token arrives in time and ends this request; cancelled on the first token
                val request = coroutineContext.job
                // The watchdog is a child of this coroutine and receives the request job so that
                // it can cancel it. StreamingListener cancels the watchdog on the first real
                // token, on completion and on error.
                val watchdogJob = launch { watchStreamInference(adaptiveTimeoutMs, jsCallbackName, request) }

                // Set only after the watchdog has started. It is cleared on every exit path:
                // normal return, watchdog cancellation and any other throwable.
                isInferenceActive = true
                _jsLog("llmFetchStream: calling inference.generateStreaming...")
                inference.generateStreaming(messagesStr, temperature, maxTokens, topK, topP, repeatPenalty,
                    StreamingListener(jsCallbackName, modelId, watchdogJob))
                // Completion reaches the page only through the listener's onComplete. A normal
                // return here only clears the flag and the watchdog.
                _jsLog("llmFetchStream: inference.generateStreaming returned normally")
                isInferenceActive = false
                watchdogJob.cancel()
            } catch (e: CancellationException) {
                // Ended by the watchdog, which has told the page
                isInferenceActive = false
            } catch (e: Throwable) {
                isInferenceActive = false
                _jsLog("llmFetchStream: THROWABLE: ${e.javaClass.simpleName}: ${e.message}")
                android.util.Log.e("LlmBridge", "llmFetchStream failed: ${e.javaClass.simpleName}: ${e.message}", e)
                // Throwables that escape generateStreaming, rather than arriving through onError,
                // are sent to the page as an error object.
                _streamCallback(jsCallbackName, "{\"error\":\"${esc(e.message)}\"}")
            }
        }

        // success only means the coroutine was launched; every outcome arrives through the
        // callback.
        return "{\"success\":true}"
    }

    // --- Inference wrappers ---

    @JavascriptInterface fun llmCancelInference(): String {
        inference.cancel()
        return "{\"success\":true}"
    }

    /**
     * Blocking generation on the JavaScript bridge thread. status mimics HTTP: 0 for a missing
     * model or other local errors, 413 for oversized input, 500 when generate fails, 200 on
     * success.
     */
    @JavascriptInterface fun llmFetch(url: String, method: String, headersJson: String, body: String): String {
        resetIdleTimer()

        if (!inference.isModelLoaded) {
            return "{\"success\":false,\"status\":0,\"error\":\"Model not loaded\"}"
        }

        try {
            val json = JSONObject(body)
            val messages = json.optJSONArray("messages") ?: JSONArray()
            val temperature = json.optDouble("temperature", 0.3).toFloat()
            val maxTokens = json.optInt("max_tokens", -1)
            val topK = json.optInt("top_k", 40)
            val topP = json.optDouble("top_p", 0.95).toFloat()
            val repeatPenalty = json.optDouble("repeat_penalty", 1.0).toFloat()

            val messagesStr = messages.toString()
            android.util.Log.d("LlmBridge", "llmFetch: ${messages.length()} messages, temp=$temperature, max=$maxTokens, topK=$topK, topP=$topP, repPen=$repeatPenalty")

            // Reject oversized inputs before they reach the native backend (chars/4 + image estimate)
            val estimatedTokens = estimateInputTokens(messages)
            if (estimatedTokens > LLM_INPUT_TOKEN_LIMIT) {
                android.util.Log.w("LlmBridge", "llmFetch: input too long ($estimatedTokens est. tokens > $LLM_INPUT_TOKEN_LIMIT) — refusing to prevent SSM ggml_abort")
                return "{\"success\":false,\"status\":413,\"error\":\"The note is too long for AI processing on this device (estimated $estimatedTokens tokens, limit $LLM_INPUT_TOKEN_LIMIT). Shorten the note or select a smaller section.\"}"
            }

            // Flag tells onLowMemory() and the idle timer not to unload during generation
            isInferenceActive = true
            // The finally clears the flag even when generate throws, so idle unloads and
            // onLowMemory are not held off after an error.
            val result = try {
                runBlocking {
                    inference.generate(
                        messagesJson = messagesStr,
                        temperature = temperature,
                        maxTokens = maxTokens,
                        topK = topK,
                        topP = topP,
                        repeatPenalty = repeatPenalty
                    )
                }
            } finally {
                isInferenceActive = false
            }

            // A failed Result returns early with status 500. Exceptions thrown by the code around
            // it land in the outer catch with status 0.
            val resultObj = result.getOrElse { e ->
                android.util.Log.e("LlmBridge", "llmFetch inference failed: ${e.message}")
                return "{\"success\":false,\"status\":500,\"error\":\"${esc(e.message)}\"}"
            }

            // Missing fields fall back to empty text, zero token counts and finish_reason stop.
            val text = resultObj.optString("text", "")
            val tokensGenerated = resultObj.optInt("tokens_generated", 0)
            val tokensPrompt = resultObj.optInt("tokens_prompt", 0)
            val finishReason = resultObj.optString("finish_reason", "stop")

            val response = JSONObject()
            val choices = JSONArray()
            val choice = JSONObject()
            val message = JSONObject().apply {
                put("role", "assistant")
                put("content", text)
            }
            choice.put("message", message)
            choice.put("finish_reason", finishReason)
            choice.put("index", 0)
            choices.put(choice)
            response.put("choices", choices)
            // model is the selected catalog id even when a custom model file is the one loaded.
            // The whole response is escaped into body, so the page parses body a second time.
            response.put("model", getSelectedModelId())
            // Usage block with prompt/completion token counts
            val usage = JSONObject().apply {
                put("prompt_tokens", tokensPrompt)
                put("completion_tokens", tokensGenerated)
                put("total_tokens", tokensPrompt + tokensGenerated)
            }
            response.put("usage", usage)

            return "{\"success\":true,\"status\":200,\"body\":\"${esc(response.toString())}\"}"

        } catch (e: Exception) {
            android.util.Log.e("LlmBridge", "llmFetch failed: ${e.message}")
            return "{\"success\":false,\"status\":0,\"error\":\"${esc(e.message)}\"}"
        }
    }

    // Non-blocking variant — returns {accepted:true} immediately and
    // delivers the result via the named JS callback on completion.
    @JavascriptInterface fun llmFetchAsync(url: String, method: String, headersJson: String, body: String, jsCallbackName: String): String {
        // Same parsing, defaults and size limit as llmFetch. Every failure before launch goes to
        // the callback and also returns accepted false, and a success sends the same response
        // shape llmFetch returns, passed as a string.
        resetIdleTimer()

        if (!inference.isModelLoaded) {
            _jsCallback(jsCallbackName, "{\"success\":false,\"status\":0,\"error\":\"Model not loaded\"}")
            return "{\"accepted\":false}"
        }

        val messages: JSONArray; val temperature: Float; val maxTokens: Int
        val topK: Int; val topP: Float; val repeatPenalty: Float

        try {
            val json = JSONObject(body)
            messages = json.optJSONArray("messages") ?: JSONArray()
            temperature = json.optDouble("temperature", 0.3).toFloat()
            maxTokens = json.optInt("max_tokens", -1)
            topK = json.optInt("top_k", 40)
            topP = json.optDouble("top_p", 0.95).toFloat()
            repeatPenalty = json.optDouble("repeat_penalty", 1.0).toFloat()
        } catch (e: Exception) {
            _jsCallback(jsCallbackName, "{\"success\":false,\"status\":0,\"error\":\"Invalid request body: ${esc(e.message)}\"}")
            return "{\"accepted\":false}"
        }

        val messagesStr = messages.toString()
        android.util.Log.d("LlmBridge", "llmFetchAsync: ${messages.length()} messages, temp=$temperature, max=$maxTokens, topK=$topK, topP=$topP, repPen=$repeatPenalty")

        // Reject oversized inputs before they reach the native backend
        val estimatedTokens = estimateInputTokens(messages)
        if (estimatedTokens > LLM_INPUT_TOKEN_LIMIT) {
            android.util.Log.w("LlmBridge", "llmFetchAsync: input too long ($estimatedTokens est. tokens > $LLM_INPUT_TOKEN_LIMIT) — refusing to prevent SSM ggml_abort")
            _jsCallback(jsCallbackName, "{\"success\":false,\"status\":413,\"error\":\"The note is too long for AI processing on this device (estimated $estimatedTokens tokens, limit $LLM_INPUT_TOKEN_LIMIT). Shorten the note or select a smaller section.\"}")
            return "{\"accepted\":false}"
        }

        // The same adaptive timeout as llmFetchStream. For example, a 5,000-char body gives 60,000
        // + 100,000 = 160,000 ms, or 160 s.
        val adaptiveTimeoutMs = maxOf(INFERENCE_TIMEOUT_FLOOR_MS,
            minOf(INFERENCE_TIMEOUT_CAP_MS, INFERENCE_TIMEOUT_BASE_MS + body.length * INFERENCE_TIMEOUT_PER_CHAR_MS))
        android.util.Log.d("LlmBridge", "llmFetchAsync: timeout=${adaptiveTimeoutMs / 1000}s (body=${body.length} chars)")

        scope.launch {
            // Here the flag is set inside the coroutine and cleared in the finally below. That
            // covers success, failure, watchdog cancellation and exceptions alike.
            isInferenceActive = true
            try {
                val request = coroutineContext.job
                // The watchdog gets this request's job so that it can cancel it. The finally
                // around generate cancels the watchdog, so it cannot fire after a result has
                // arrived.
                val watchdog = launch { watchInferenceTimeout(adaptiveTimeoutMs, jsCallbackName, request) }
                val result = try {
                    inference.generate(messagesStr, temperature, maxTokens, topK, topP, repeatPenalty)
                } finally {
                    watchdog.cancel()
                }
                result.onSuccess { resultObj ->
                    val text = resultObj.optString("text", "")
                    val tokensGenerated = resultObj.optInt("tokens_generated", 0)
                    val tokensPrompt = resultObj.optInt("tokens_prompt", 0)
                    val finishReason = resultObj.optString("finish_reason", "stop")
                    // visionUsed is only logged; it is not included in the response.
                    val visionUsed = resultObj.optBoolean("vision_used", false)
                    _jsLog("llmFetchAsync: onComplete tokensGenerated=$tokensGenerated, tokensPrompt=$tokensPrompt, finishReason=$finishReason, visionUsed=$visionUsed")
                    val response = JSONObject()
                    val choices = JSONArray()
                    val choice = JSONObject()
                    choice.put("message", JSONObject().apply { put("role", "assistant"); put("content", text) })
                    choice.put("finish_reason", finishReason)
                    choice.put("index", 0)
                    choices.put(choice)
                    response.put("choices", choices)
                    response.put("model", getSelectedModelId())
                    val usage = JSONObject().apply { put("prompt_tokens", tokensPrompt); put("completion_tokens", tokensGenerated); put("total_tokens", tokensPrompt + tokensGenerated) }
                    response.put("usage", usage)
                    _jsCallback(jsCallbackName, "{\"success\":true,\"status\":200,\"body\":\"${esc(response.toString())}\"}")
                }
                result.onFailure { e ->
                    android.util.Log.e("LlmBridge", "llmFetchAsync inference failed: ${e.message}")
                    _jsCallback(jsCallbackName, "{\"success\":false,\"status\":500,\"error\":\"${esc(e.message)}\"}")
                }
            } catch (e: CancellationException) {
                // Ended by the timeout watchdog, which has told the page
            } catch (e: Exception) {
                android.util.Log.e("LlmBridge", "llmFetchAsync failed: ${e.message}")
                _jsCallback(jsCallbackName, "{\"success\":false,\"status\":0,\"error\":\"${esc(e.message)}\"}")
            } finally {
                isInferenceActive = false
            }
        }

        return "{\"accepted\":true}"
    }

    // --- Helpers ---

    private fun estimateInputTokens(messages: JSONArray): Int {
        // Pre-flight token estimate — chars/4 plus IMAGE_TOKEN_ESTIMATE per image_url part
        var totalChars = 0L
        // Example: a 10,000-char text message plus a message with 2 image_url parts gives 10,000 /
        // 4 = 2,500, plus 2 × 2,048, for 6,596. Messages or parts that are not objects are
        // skipped, and content that is neither a string nor an array counts nothing.
        var imageCount = 0
        for (i in 0 until messages.length()) {
            val msg = messages.optJSONObject(i) ?: continue
            val content = msg.opt("content")
            when (content) {
                is String -> totalChars += content.length
                is JSONArray -> {
                    for (j in 0 until content.length()) {
                        val part = content.optJSONObject(j) ?: continue
                        if (part.optString("type") == "image_url") imageCount++
                        else totalChars += part.optString("text", "").length
                    }
                }
            }
        }
        // Integer division truncates, so with no images the 24,000 limit is crossed at 96,004
        // chars.
        return (totalChars / 4).toInt() + (imageCount * IMAGE_TOKEN_ESTIMATE)
    }

    // Separates images (base64 strings) from text content in multimodal
    // messages of the form [{type: "text", text: "..."}, {type: "image_url", image_url: {url: "data:..."}}]
    private fun extractVisionData(messagesJson: JSONArray): Pair<String, List<String>> {
        // Example: content [text "Describe", image_url "data:x,ABC"] becomes the text message
        // "Describe [IMAGE 1] " plus images ["ABC"]. Image numbering runs across all messages, so
        // the second image anywhere in the request is [IMAGE 2].
        val images = mutableListOf<String>()
        val textMessages = JSONArray()

        for (i in 0 until messagesJson.length()) {
            val msg = messagesJson.getJSONObject(i)
            val role = msg.optString("role", "user")
            val content = msg.opt("content")

            // Array content is rebuilt with only role, defaulting to user, and the joined text.
            // Part types other than text and image_url are dropped. String content keeps the
            // original message object with all its fields.
            when (content) {
                is JSONArray -> {
                    // Multimodal message: array of text + image_url objects
                    val textParts = StringBuilder()
                    for (j in 0 until content.length()) {
                        val part = content.getJSONObject(j)
                        when (part.optString("type")) {
                            "text" -> textParts.append(part.optString("text", ""))
                            "image_url" -> {
                                // Strip the data URI prefix (everything up to the first comma)
                                var imageUrl = part.optJSONObject("image_url")?.optString("url", "") ?: ""
                                // Everything up to and including the first comma is removed. A URL
                                // with no comma is kept whole, and an empty one adds neither an
                                // image nor a placeholder.
                                if (imageUrl.contains(",")) {
                                    imageUrl = imageUrl.substringAfter(",")
                                }
                                if (imageUrl.isNotEmpty()) {
                                    images.add(imageUrl)
                                    // Numbered placeholder [IMAGE N]
                                    textParts.append(" [IMAGE ${images.size}] ")
                                    android.util.Log.d("LlmBridge", "Extracted image ${images.size}: ${imageUrl.length} base64 chars")
                                }
                            }
                        }
                    }
                    // Replace multimodal content with text-only version
                    val textMsg = JSONObject()
                    textMsg.put("role", role)
                    textMsg.put("content", textParts.toString())
                    textMessages.put(textMsg)
                }
                else -> {
                    // Text-only message (String) — keep as-is
                    textMessages.put(msg)
                }
            }
        }

        if (images.isNotEmpty()) {
            android.util.Log.i("LlmBridge", "Extracted ${images.size} image(s) from ${messagesJson.length()} messages")
            _jsLog("Vision inference: ${images.size} image(s) extracted from prompt")
        }

        return Pair(textMessages.toString(), images)
    }

    /**
     * Null both when the selected catalog entry has no projector and when its file is not
     * downloaded. Callers that need to tell these apart also call catalogGetMmprojFilename, as
     * logMmprojStatus does.
     */
    internal fun getMmprojPath(): String? {
        val selectedId = getSelectedModelId()
        val filename = catalogGetMmprojFilename(selectedId)
            ?: return null
        val file = File(getModelsDir(), filename)
        return if (file.exists()) file.absolutePath else null
    }

    // Logs whether the selected model's vision projector is present
    private fun logMmprojStatus(): String? {
        // Every branch returns the same value as getMmprojPath. The branches only choose the log
        // and console message: found, missing for a vision model, or not a vision model.
        val mmprojPath = getMmprojPath()
        val selectedId = getSelectedModelId()
        if (mmprojPath != null) {
            val file = File(mmprojPath)
            val sizeMB = file.length() / (1024 * 1024)
            android.util.Log.i("LlmBridge", "mmproj FOUND: ${file.name} (${sizeMB}MB) for model $selectedId")
            _jsLog("Vision projector loaded: ${file.name} (${sizeMB}MB)")
            return mmprojPath
        }
        if (catalogGetMmprojFilename(selectedId) != null) {
            android.util.Log.w("LlmBridge", "mmproj NOT FOUND for vision model $selectedId — vision will be DISABLED")
            _jsLog("⚠ Vision projector missing for $selectedId — download via Settings > AI Model")
            return mmprojPath
        }
        android.util.Log.d("LlmBridge", "Non-vision model $selectedId — mmproj not needed")
        return mmprojPath
    }

    // Custom model file selection
    @JavascriptInterface fun selectCustomModel() {
        // Works only when the bridge's context is a MainActivity; with any other context the call
        // does nothing.
        val activity = context as? MainActivity ?: return
        activity.launchCustomModelPicker()
    }

    @JavascriptInterface fun setCustomModelPath(path: String) {
        // Stored without checks. getModelPath uses it only while the file exists, so a stale path
        // quietly falls back to the catalog model.
        prefs.edit().putString("customModelPath", path).apply()
        android.util.Log.i("LlmBridge", "Custom model path set: $path")
    }

    @JavascriptInterface fun getCustomModelPath(): String {
        return prefs.getString("customModelPath", "") ?: ""
    }

    // Saves custom model path and launch args in one edit.
    @JavascriptInterface fun saveCustomModelConfig(path: String, configJson: String) {
        // A blank path is refused, and the method returns without touching either key. Otherwise
        // both keys are written in a single apply.
        if (path.isBlank()) {
            android.util.Log.w("LlmBridge", "saveCustomModelConfig refused — empty path")
            return
        }
        prefs.edit()
            .putString("customModelPath", path)
            .putString("customModelLaunchArgs", configJson)
            .apply()
        // The log reveals only whether a launchArgs key appears in the config and the last segment
        // of the path.
        android.util.Log.i("LlmBridge", "Custom model config saved (launchArgs=${if (configJson.contains("\"launchArgs\"")) "present" else "absent"}): ${path.substringAfterLast('/')}")
    }

    // Returns the saved launch args; empty string if unset.
    @JavascriptInterface fun getCustomModelLaunchArgs(): String {
        // Returned exactly as saved by saveCustomModelConfig. It is empty when unset or after
        // clearCustomModel.
        return prefs.getString("customModelLaunchArgs", "") ?: ""
    }

    @JavascriptInterface fun clearCustomModel() {
        // Removing both keys makes getModelPath resolve the selected catalog model again. A custom
        // model that is already loaded stays loaded until something unloads it.
        prefs.edit().remove("customModelPath").remove("customModelLaunchArgs").apply()
        android.util.Log.i("LlmBridge", "Custom model cleared — reverting to catalog (launch args cleared too)")
    }

    // If a custom model path is set and exists, use it; otherwise use the catalog model path
    private fun getModelPath(): String? {
        // An existing custom file always wins over the catalog. The catalog path is returned even
        // when that file is missing, so callers check existence themselves, as llmServerEnsure
        // does.
        val customPath = getCustomModelPath()
        if (customPath.isNotEmpty() && File(customPath).exists()) {
            android.util.Log.i("LlmBridge", "Using custom model: ${File(customPath).name}")
            return customPath
        }
        // Null when the selected id is not in the catalog, for example after the user catalog that
        // listed it was deleted.
        val filename = catalogGetFilename(getSelectedModelId()) ?: return null
        return File(getModelsDir(), filename).absolutePath
    }

    internal fun getOptimalThreadCount(): Int = CpuThreads.optimalCount(TAG)

    internal fun getDeviceMemoryMB(): Pair<Long, Long> {
        // Both values are converted from bytes to whole MB and returned as (total, available).
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)
        return Pair(memInfo.totalMem / (1024 * 1024), memInfo.availMem / (1024 * 1024))
    }

    @JavascriptInterface fun getSystemInfo(): String {
        val ramInfo = getDeviceMemoryMB()
        val totalRamMB = ramInfo.first
        val availRamMB = ramInfo.second
        val numCores = Runtime.getRuntime().availableProcessors()
        val threads = getOptimalThreadCount()

        // Backend info from the native library
        val backendInfo = inference.getBackendInfo()

        return JSONObject().apply {
            put("success", true)
            put("hostname", android.os.Build.MODEL)
            put("cpuModel", android.os.Build.HARDWARE)
            put("cpuCount", numCores)
            put("optimalThreads", threads)
            put("totalMemoryMB", totalRamMB)
            put("availableMemoryMB", availRamMB)
            // freeMemoryMB repeats the available figure; the device reports no separate free value
            // here.
            put("freeMemoryMB", availRamMB)
            put("osType", "Android")
            put("osRelease", android.os.Build.VERSION.RELEASE)
            // arch is the first supported ABI, or arm64-v8a when the list is empty.
            put("arch", android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a")
            put("deviceName", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
            put("sdkVersion", android.os.Build.VERSION.SDK_INT)
            // Backend identification
            put("llmBackend", backendInfo.optString("backend", "llama.cpp (JNI)"))
            put("llmBuild", backendInfo.optString("build", "unknown"))
            put("llmSystemInfo", backendInfo.optString("system_info", ""))
        }.toString()
    }

    // --- Thermal monitoring (Android API 29+) ---

    @JavascriptInterface fun getThermalStatus(): String {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            // On API 29 and later this is PowerManager's thermal status code; below that it is -1.
            // tempC is always -1, and even a failure returns success true with the -1 defaults.
            val status = if (android.os.Build.VERSION.SDK_INT >= 29) powerManager.currentThermalStatus else -1
            "{\"success\":true,\"thermalStatus\":$status,\"tempC\":-1,\"hasApi\":${android.os.Build.VERSION.SDK_INT >= 29},\"platform\":\"android\"}"
        } catch (e: Exception) {
            android.util.Log.w("LlmBridge", "getThermalStatus failed: ${e.message}")
            "{\"success\":true,\"thermalStatus\":-1,\"tempC\":-1,\"hasApi\":false,\"platform\":\"android\"}"
        }
    }

    // --- Download complete notification (posts to main/UI thread) ---

    private fun sendDownloadComplete(resultJson: String) {
        // resultJson goes inside a single-quoted JS string that JSON.parse then reads. Backslashes
        // are doubled first and quotes escaped second, so the backslashes added for quotes are not
        // doubled again. A parse failure calls the handler with success false instead.
        val js = """
            if (window._llmDownloadComplete) {
                try {
                    window._llmDownloadComplete(JSON.parse('${resultJson.replace("\\", "\\\\").replace("'", "\\'")}'));
                } catch(e) {
                    window._llmDownloadComplete({success:false, error: e.message});
                }
            }
        """.trimIndent()
        // evaluateJavascript must run on the UI thread, while this is called from IO coroutines,
        // hence the post.
        webView.post { webView.evaluateJavascript(js, null) }
    }

    // --- Progress helper (posts to main/UI thread) ---

    private fun sendProgress(eventName: String, receivedBytes: Long, totalBytes: Long, percent: Int) {
        // eventName is one of the two fixed names used by the download methods. The page registers
        // one handler per name in window._llmProgressCallbacks, and an event with no handler is
        // dropped.
        val js = """
            if (window._llmProgressCallbacks && window._llmProgressCallbacks['$eventName']) {
                window._llmProgressCallbacks['$eventName']({
                    receivedBytes: $receivedBytes,
                    totalBytes: $totalBytes,
                    percent: $percent
                });
            }
        """.trimIndent()
        webView.post {
            webView.evaluateJavascript(js, null)
        }
    }

    // Verify a downloaded artifact's SHA-256 against the catalog value.
    // Verification only runs when the catalog has a hash and comes from the bundled asset;
    // otherwise the file is accepted and the skip is logged.
    // Returns true to accept the file, false on an integrity mismatch.
    private fun verifyDownloadDigest(expectedSha256: String?, hashHex: String, label: String): Boolean {
        // Example: with the bundled catalog and a pinned hash that differs, this returns false and
        // the caller deletes the .partial file. With a user catalog or no hash it returns true
        // without comparing, which is why the download methods require HTTPS in exactly those
        // cases.
        if (!expectedSha256.isNullOrBlank() && catalogProvenanceIsBundled()) {
            // Case-insensitive, so a catalog hash written in upper-case hex matches the lowercase
            // digest.
            val matches = hashHex.equals(expectedSha256, ignoreCase = true)
            if (matches) {
                android.util.Log.i("LlmBridge", "$label: integrity verified (sha256=${hashHex.take(16)}...)")
                return matches
            }
            android.util.Log.e("LlmBridge", "$label: INTEGRITY MISMATCH expected ${expectedSha256.take(16)}... got ${hashHex.take(16)}...")
            return matches
        }
        android.util.Log.i("LlmBridge", "$label: integrity check skipped (unverified tier -- no pinned hash or unsigned catalog)")
        return true
    }

    // Write the computed SHA-256 to a sidecar file <absolutePath>.sha256
    // next to the artifact. A write failure is only logged.
    private fun recordInstalledDigest(dest: File, hexDigest: String, label: String) {
        try {
            // Stored as the artifact path plus .sha256, holding lowercase hex and a newline, and
            // overwritten on each successful install.
            val pinFile = File(dest.absolutePath + ".sha256")
            pinFile.writeText(hexDigest.lowercase() + "\n")
            android.util.Log.i("LlmBridge", "recorded install digest for $label: ${hexDigest.take(16)}...")
        } catch (e: Exception) {
            android.util.Log.w("LlmBridge", "could not record install digest for $label: ${e.message}")
        }
    }

    // Finalize .partial file → real file with delete-on-failure.
    // Returns true if the download is ready for use, false if it should be rejected.
    private fun finalizeDownloadedFile(partialFile: File, destFile: File): Boolean {
        return try {
            // Any file at the final name is deleted before the rename. If both the rename and the
            // copy then fail, neither the old file nor the new one remains under that name.
            if (destFile.exists()) destFile.delete()
            var moved = partialFile.renameTo(destFile)
            if (!moved) {
                android.util.Log.w("LlmBridge", "renameTo failed for ${esc(destFile.name)}; falling back to copy")
                // When renameTo fails, the data is copied over and the .partial file removed. A
                // copy failure throws into the catch below, which deletes both files.
                partialFile.copyTo(destFile, overwrite = true)
                partialFile.delete()
                moved = true
            }
            // A zero-length result counts as failure and both files are deleted, so an empty
            // response body is never left installed.
            if (moved && destFile.exists() && destFile.length() != 0L) {
                true
            } else {
                partialFile.delete()
                destFile.delete()
                false
            }
        } catch (e: Exception) {
            android.util.Log.e("LlmBridge", "finalizeDownloadedFile failed: ${esc(e.message)}")
            partialFile.delete()
            destFile.delete()
            false
        }
    }

    // --- Call JS callback for async commands (posts to main/UI thread) ---

    internal fun _jsCallback(jsCallbackName: String, resultJson: String) {
        // The result is passed as a string, not an object, so the page's callback must JSON.parse
        // it, unlike _streamCallback. Errors thrown by the callback are logged to the console.
        val escaped = resultJson.replace("\\", "\\\\").replace("'", "\\'")
        val js = "if(window['$jsCallbackName'])try{window['$jsCallbackName']('$escaped')}catch(e){console.error('[LlmBridge-Kt] callback error:',e)}"
        webView.post { webView.evaluateJavascript(js, null) }
    }

    // Forward streaming callbacks to JS; posted through webView.post so
    // evaluateJavascript runs on the UI thread.
    internal fun _streamCallback(jsCallbackName: String, jsonPayload: String) {
        val escaped = jsonPayload.replace("\\", "\\\\").replace("'", "\\'")
        // JSON.parse runs in the page. A parse error or callback error is swallowed with no
        // console output.
        val js = "if(window['$jsCallbackName'])try{window['$jsCallbackName'](JSON.parse('$escaped'))}catch(e){}"
        webView.post { webView.evaluateJavascript(js, null) }
    }

    // Debug log helper — forwards a message to the browser console via evaluateJavascript
    internal fun _jsLog(msg: String) {
        // Newlines become spaces so the message fits in one single-quoted console.log literal.
        val escaped = msg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ")
        webView.post { webView.evaluateJavascript("console.log('[LlmBridge-Kt] $escaped')", null) }
    }

    // --- Idle timeout: reset timer, unload model after 2 min idle ---

    fun resetIdleTimer() {
        // Removing before posting keeps at most one pending idle check, and each call restarts the
        // full two minutes.
        handler.removeCallbacks(idleRunnable)
        handler.postDelayed(idleRunnable, IDLE_TIMEOUT_MS)
    }

    private fun cancelIdleTimer() {
        handler.removeCallbacks(idleRunnable)
    }

    // Unloads the model under memory pressure unless inference is running
    fun onLowMemory() {
        // Unlike idleRunnable, this does not retry later. A skipped call leaves the model loaded
        // until the idle timer or some other unload runs.
        if (isInferenceActive) {
            android.util.Log.w("LlmBridge", "onLowMemory: SKIPPED — inference is active, model must not be unloaded")
            return
        }
        android.util.Log.w("LlmBridge", "onLowMemory: unloading model to free RAM")
        cancelIdleTimer()
        scope.launch { inference.unload() }
    }

    // --- Cleanup ---

    fun destroy() {
        cancelIdleTimer()
        // Cancelling the scope cancels its jobs and any later launch on it, but blocking work
        // already running inside a job continues until it returns. The model is not unloaded here.
        scope.cancel()
    }

    // --- Helpers ---

    internal fun esc(s: String?): String {
        // Escapes for embedding inside a JSON string literal in the hand-built responses:
        // backslash first, then the double quote and three control characters. A null message
        // becomes "unknown error", so an exception without a message still yields readable JSON.
        return (s ?: "unknown error")
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }

    // Streams tokens to JS; the watchdog is cancelled on the first token, completion or error
    inner class StreamingListener(
        private val jsCallbackName: String,
        private val modelId: String,
        private val watchdogJob: Job
    ) : LlamaInference.InferenceListener {
        /**
         * Counts only model pieces. [JNI-DIAG] pieces are excluded, so they neither cancel the
         * watchdog nor shift the logged token numbers.
         */
        var tokenCount: Int = 0

        /**
         * Clears the shared flag and the watchdog itself, since whether generateStreaming returns
         * before or after this call is not decided here.
         */
        override fun onComplete(model: String?, tokensGenerated: Int, tokensPrompt: Int, finishReason: String?) {
            isInferenceActive = false
            watchdogJob.cancel()
            _jsLog("llmFetchStream: onComplete tokensGenerated=$tokensGenerated, tokensPrompt=$tokensPrompt, finishReason=$finishReason")
            // A final empty delta carries finishReason and usage, and a separate done marker
            // follows it. For example, 120 prompt tokens and 40 generated give total_tokens 160.
            _streamCallback(jsCallbackName, "{\"delta\":\"\",\"finishReason\":\"$finishReason\",\"model\":\"$modelId\",\"usage\":{\"prompt_tokens\":$tokensPrompt,\"completion_tokens\":$tokensGenerated,\"total_tokens\":${tokensPrompt + tokensGenerated}}}")
            _streamCallback(jsCallbackName, "{\"done\":true}")
            android.util.Log.d("LlmBridge", "llmFetchStream complete: $tokensGenerated tokens")
        }

        /**
         * Clears the flag and the watchdog like onComplete, but sends no done marker, only the
         * error object.
         */
        override fun onError(message: String) {
            isInferenceActive = false
            watchdogJob.cancel()
            _jsLog("llmFetchStream: onError: $message")
            _streamCallback(jsCallbackName, "{\"error\":\"${esc(message)}\"}")
            android.util.Log.e("LlmBridge", "llmFetchStream error: $message")
        }

        override fun onToken(piece: String) {
            // Native diagnostics arrive as tokens; route them to the console only
            if (piece.startsWith("[JNI-DIAG]")) {
                // Diagnostic pieces go to the console and are never forwarded to the page as text.
                _jsLog("llmFetchStream: $piece")
                return
            }
            // The first real piece cancels the watchdog, so the timeout limits only the wait for
            // the first token, not the length of the whole answer.
            tokenCount++
            if (tokenCount == 1) watchdogJob.cancel()
            // Logs the first three pieces and every 50th to keep console traffic low on long
            // answers.
            if (tokenCount <= 3 || tokenCount % 50 == 0) {
                _jsLog("llmFetchStream: onToken #$tokenCount: '${piece.take(20)}'")
            }
            // Each piece is escaped for the JSON string and sent with finishReason null, so the
            // page can tell deltas from the final object, which carries the finish reason.
            val escaped = esc(piece)
            _streamCallback(jsCallbackName, "{\"delta\":\"$escaped\",\"finishReason\":null,\"model\":\"$modelId\"}")
        }
    }
}
