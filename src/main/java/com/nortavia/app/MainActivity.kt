/*
 * Hosts the app in a single WebView and wires the native bridges into it. onCreate builds the
 * managers and bridges in dependency order, registers them as JavaScript interfaces, and only then
 * loads the page. Activity-result launchers are registered as fields, so they exist before the
 * activity starts. Each launcher turns its system result into a window callback in the page, or
 * into an answer to the WebView's file chooser or permission request. The nested AndroidBridge
 * takes calls on the WebView's bridge thread. It hops to the UI thread, through runOnUiThread or
 * runnables, for views and launchers, and to bridgeScope for storage and upload work.
 */
package com.nortavia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import unnamed.BridgeTaskRunnable
import unnamed.MainActivityRunnable
import unnamed.OAuthConfig
import unnamed.ResultData

/**
 * The app's only screen: a WebView showing assets/index.html, with the native bridges
 * registered as JavaScript interfaces under their class names.
 */
class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "NortaVia"
        private const val PAGE_URL = "file:///android_asset/index.html"
        // Drive's resumable uploads take chunks in multiples of 256 KiB
        private const val UPLOAD_CHUNK_SIZE = 8 * 1024 * 1024

        /** The runtime permission behind each resource a page can ask for. */
        private val WEB_RESOURCE_PERMISSIONS = mapOf(
            PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO
        )

        /**
         * Does not hop threads, so it must be called on the UI thread.
         */
        @JvmStatic
        fun callJavaScriptAsync(activity: MainActivity, js: String) {
            activity.webView.evaluateJavascript(js, null)
        }

        /**
         * The result text is inserted as-is, so "true" and "false" reach the page as booleans.
         */
        @JvmStatic
        fun onNotificationPermissionResult(activity: MainActivity, result: String) {
            activity.webView.evaluateJavascript(
                "if(typeof window.onNotificationPermissionResult==='function'){window.onNotificationPermissionResult($result);}",
                null
            )
        }
    }

    /**
     * Assigned in onCreate. Bridges and launcher callbacks read it, so none may run before then.
     */
    lateinit var webView: WebView
    lateinit var storageManager: AndroidStorageManager
    lateinit var logManager: LogManager
    lateinit var permissionManager: PermissionManager
    lateinit var androidBridge: AndroidBridge
    lateinit var llmBridge: LlmBridge
    lateinit var ttsBridge: AndroidTtsBridge
    lateinit var billingBridge: GooglePlayBillingBridge
    lateinit var googleSignInHelper: GoogleSignInHelper

    /** Background work started by the bridges; cancelled with the activity. */
    val bridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Held until the chooser returns. The launcher answers it exactly once and clears it.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * At most one request waits for the permission dialog. A newer request denies the older one.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null
    /**
     * Set just before the capture intent is launched, and consumed by videoCaptureLauncher.
     */
    private var pendingVideoFile: File? = null

    val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // A cancelled or empty result gives null. Passing null to the callback cancels the
            // page's chooser instead of leaving it waiting.
            val uris: Array<Uri>? = if (result.resultCode != Activity.RESULT_OK || data == null) null else {
                val clip = data.clipData
                when {
                    // Multiple selection comes back in clipData. A single pick comes back in data.
                    clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                    data.data != null -> arrayOf(data.data!!)
                    else -> null
                }
            }
            filePathCallback?.onReceiveValue(uris)
            filePathCallback = null
        }

    /**
     * Registered as a field so it exists before onCreate, where it is handed to
     * GoogleSignInHelper.
     */
    private val authorizationLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            googleSignInHelper.handleAuthorizationResult(result.data)
        }

    private val storageSetupLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val treeUri = if (result.resultCode == Activity.RESULT_OK) result.data?.data else null
            val configured = storageManager.handleStorageSetupResult(treeUri)
            val json = JSONObject()
                .put("success", configured)
                .put("usingFallback", storageManager.shouldUseFallback())
                .put("rootPath", storageManager.getStorageRootPath())
            callJavaScript("if(typeof window.onStorageSetupComplete==='function'){window.onStorageSetupComplete($json);}")
        }

    private val customModelLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri = if (result.resultCode == Activity.RESULT_OK) result.data?.data else null
            if (uri == null) {
                notifyCustomModel(JSONObject().put("success", false).put("cancelled", true))
            } else {
                // The copy can be large, so it runs on the IO scope. The page is told the result
                // through callJavaScript.
                bridgeScope.launch { notifyCustomModel(importCustomModel(uri)) }
            }
        }

    private val webPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The per-permission answers are ignored. grantHeldResources re-checks what is held
            // now, so a partial grant still grants the resources it covers.
            pendingWebPermissionRequest?.let { grantHeldResources(it) }
            pendingWebPermissionRequest = null
        }

    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            runOnUiThread(MainActivityRunnable(this, granted.toString(), 0))
        }

    private val videoCaptureLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val file = pendingVideoFile
            pendingVideoFile = null
            // Success requires an OK result and a non-empty file at the expected path. Otherwise
            // the partial file is deleted and the capture is reported as cancelled.
            val json = if (result.resultCode == Activity.RESULT_OK && file != null && file.exists() && file.length() > 0) {
                JSONObject().put("success", true).put("path", file.absolutePath).put("sizeBytes", file.length())
            } else {
                file?.delete()
                JSONObject().put("success", false).put("cancelled", true)
            }
            callJavaScript("if(typeof window.onVideoCaptured==='function'){window.onVideoCaptured($json);}")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The OAuth configuration is loaded before any manager or helper is built.
        OAuthConfig.load(this)
        // Logging starts before anything else is constructed, so setup messages are recorded.
        logManager = LogManager(this)
        logManager.startLogging()
        storageManager = AndroidStorageManager(this)

        // The WebView is created before the managers and bridges, because several of them take it
        // in their constructors.
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = WebChromeClientImpl(this)
        setContentView(webView)

        permissionManager = PermissionManager(this, webView)
        androidBridge = AndroidBridge(this)
        // LlmBridge is given its inference engine here.
        llmBridge = LlmBridge(this, webView, LlamaInference())
        ttsBridge = AndroidTtsBridge(this)
        billingBridge = GooglePlayBillingBridge(this, webView)
        // Billing is initialized before the page loads, so its bridge is ready when the page first
        // calls it.
        billingBridge.initialize()
        // Needs the authorization launcher already registered as a field.
        googleSignInHelper = GoogleSignInHelper(this, authorizationLauncher)

        // Each interface is exposed under its class name. All of them are added before loadUrl, so
        // they exist when the page's scripts first run.
        webView.addJavascriptInterface(androidBridge, "AndroidBridge")
        webView.addJavascriptInterface(llmBridge, "LlmBridge")
        webView.addJavascriptInterface(ttsBridge, "AndroidTtsBridge")
        webView.addJavascriptInterface(AndroidShareBridge(this), "AndroidShareBridge")
        webView.addJavascriptInterface(AndroidImageBridge(this, webView), "AndroidImageBridge")
        webView.addJavascriptInterface(AndroidSecureStorageBridge(this), "AndroidSecureStorageBridge")
        webView.addJavascriptInterface(permissionManager.PermissionBridge(), "PermissionBridge")
        webView.addJavascriptInterface(billingBridge, "GooglePlayBillingBridge")
        webView.addJavascriptInterface(AndroidCloudSyncBridge(this), "AndroidCloudSyncBridge")
        webView.addJavascriptInterface(AndroidPrintBridge(this, webView), "AndroidPrintBridge")
        webView.addJavascriptInterface(WhisperBridge(this, webView), "WhisperBridge")

        webView.loadUrl(PAGE_URL)
        // Essential permissions are requested after the page starts loading.
        permissionManager.requestEssentialPermissions()
        Log.i(TAG, "MainActivity created, page $PAGE_URL")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        llmBridge.onLowMemory()
    }

    override fun onDestroy() {
        // Native resources are released before super.onDestroy().
        llmBridge.destroy()
        ttsBridge.shutdown()
        billingBridge.destroy()
        googleSignInHelper.cleanup()
        androidBridge.mediaPlayer?.release()
        // Cancelling bridgeScope stops any bridge work still running, such as uploads, imports and
        // storage calls.
        bridgeScope.cancel()
        super.onDestroy()
    }

    /** Runs a script in the page on the UI thread. */
    fun callJavaScript(js: String) {
        // Posting to the WebView runs the script on the UI thread from any calling thread.
        webView.post(MainActivityRunnable(this, js, 1))
    }

    /** Grants the page what the app holds a permission for, asking first for the missing ones. */
    fun handleWebViewPermissionRequest(request: PermissionRequest) {
        // Example: a request for video and audio, with the camera already granted, leaves missing
        // = [RECORD_AUDIO]. distinct() asks for each permission only once.
        val missing = request.resources.mapNotNull { WEB_RESOURCE_PERMISSIONS[it] }.distinct().filter { !holds(it) }
        if (missing.isEmpty()) {
            grantHeldResources(request)
            return
        }
        // Denying the older request keeps it from being left without an answer when it is
        // replaced.
        pendingWebPermissionRequest?.deny()
        pendingWebPermissionRequest = request
        webPermissionLauncher.launch(missing.toTypedArray())
    }

    private fun holds(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun grantHeldResources(request: PermissionRequest) {
        // Grants only the resources whose permission is held now, and denies the request when none
        // are.
        val granted = request.resources.filter { resource -> WEB_RESOURCE_PERMISSIONS[resource]?.let { holds(it) } ?: false }
        if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
    }

    /** Lets the user pick a .gguf file, which becomes LlmBridge's custom model. */
    fun launchCustomModelPicker() {
        // Launchers must be called on the UI thread; this may be reached from a bridge thread.
        runOnUiThread {
            customModelLauncher.launch(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            )
        }
    }

    private fun importCustomModel(uri: Uri): JSONObject {
        return try {
            // Prefers the provider's display name over the URI's last segment. File(...).name
            // keeps only the last path component, so a name cannot point outside the models
            // folder.
            val name = File(displayName(uri) ?: uri.lastPathSegment ?: "").name
            // The extension check ignores case, so "Model.GGUF" is accepted.
            if (!name.lowercase().endsWith(".gguf")) {
                return JSONObject().put("success", false).put("error", "Not a .gguf model file: $name")
            }
            val dest = File(llmBridge.getModelsDir(), name)
            val input = contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
            // Streams the file in 64 KiB blocks. An existing model with the same name is
            // overwritten.
            input.use { source -> dest.outputStream().use { source.copyTo(it, 65536) } }
            // The imported file becomes the custom model only after the copy has completed.
            llmBridge.setCustomModelPath(dest.absolutePath)
            JSONObject().put("success", true).put("path", dest.absolutePath).put("sizeBytes", dest.length())
        } catch (e: Exception) {
            Log.e(TAG, "Custom model import failed: ${e.message}", e)
            JSONObject().put("success", false).put("error", e.message ?: "Import failed")
        }
    }

    /**
     * Null when the provider returns no cursor or no rows. The caller then falls back to the URI's
     * last segment.
     */
    private fun displayName(uri: Uri): String? =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    private fun notifyCustomModel(json: JSONObject) {
        callJavaScript("if(typeof window.onCustomModelSelected==='function'){window.onCustomModelSelected($json);}")
    }

    /**
     * Uploads the file to a resumable upload session in chunks, reporting each chunk's progress.
     * Returns Drive's JSON for the finished file; throws when a chunk is refused.
     */
    suspend fun uploadFileInChunks(localPath: String, sessionUri: String, fileSize: Long, callbackName: String): JSONObject =
        withContext(Dispatchers.IO) {
            // A path that does not exist as given is treated as URL-encoded and decoded once.
            val decoded = if (File(localPath).exists()) localPath else URLDecoder.decode(localPath, "UTF-8")
            // Paths in the storage folder are read through the storage manager by relative path;
            // others are opened as plain files.
            val input: InputStream = if (androidBridge.shouldUseSAF(decoded)) {
                val relative = androidBridge.toSafRelativePath(decoded) ?: throw IOException("Not in storage: $localPath")
                storageManager.openInputStream(relative) ?: throw IOException("Cannot read $relative")
            } else {
                FileInputStream(decoded)
            }
            input.use { stream ->
                val buffer = ByteArray(UPLOAD_CHUNK_SIZE)
                var offset = 0L
                while (true) {
                    var count = 0
                    // Fills the buffer completely unless the stream ends, so every chunk but the
                    // last is exactly UPLOAD_CHUNK_SIZE bytes.
                    while (count < buffer.size) {
                        val n = stream.read(buffer, count, buffer.size - count)
                        if (n < 0) break
                        count += n
                    }
                    val range = if (count == 0) "bytes */$fileSize" else "bytes $offset-${offset + count - 1}/$fileSize"
                    val connection = URL(sessionUri).openConnection() as HttpURLConnection
                    val code = try {
                        connection.requestMethod = "PUT"
                        // Redirects are not followed, so the 308 "resume incomplete" answer comes
                        // back here as a status code.
                        connection.instanceFollowRedirects = false
                        connection.doOutput = true
                        // Fixed-length streaming sends the chunk without buffering a second copy,
                        // and states its exact length.
                        connection.setFixedLengthStreamingMode(count)
                        connection.setRequestProperty("Content-Range", range)
                        connection.outputStream.use { it.write(buffer, 0, count) }
                        connection.responseCode
                    } catch (e: Exception) {
                        connection.disconnect()
                        throw e
                    }
                    offset += count
                    // Example: after the first 8 MiB of a 20 MiB file this gives 40. An empty file
                    // reports 100.
                    val percent = if (fileSize > 0) (offset * 100 / fileSize).toInt() else 100
                    withContext(Dispatchers.Main) { notifyUploadProgress(callbackName, percent, offset, fileSize) }
                    when (code) {
                        // 200 or 201 means the upload is finished. The body, the file's metadata,
                        // is returned and the loop ends.
                        200, 201 -> {
                            val body = connection.inputStream.bufferedReader().use { it.readText() }
                            connection.disconnect()
                            return@withContext if (body.isBlank()) JSONObject() else JSONObject(body)
                        }
                        // 308 means the server wants more bytes, so the loop reads the next chunk.
                        308 -> connection.disconnect()
                        else -> {
                            val error = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                            connection.disconnect()
                            throw IOException("Chunk upload failed at byte $offset: HTTP $code $error")
                        }
                    }
                    // The input ran out while the server still wanted bytes, so the upload cannot
                    // finish.
                    if (count == 0) throw IOException("File ended at byte $offset of $fileSize")
                }
                @Suppress("UNREACHABLE_CODE")
                JSONObject()
            }
        }

    /**
     * The page's native helper: toasts, screenshots, video capture, exports, audio, notification
     * permission, storage, logs and large uploads.
     */
    class AndroidBridge(private val activity: MainActivity) {

        /**
         * Holds the single current player. It is shared between the playback runnable and
         * onDestroy.
         */
        var mediaPlayer: MediaPlayer? = null

        companion object {
            private const val SCREENSHOT_TIMEOUT_S = 10L

            @JvmStatic
            fun showToastOnUiThread(activity: MainActivity, message: String) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }

            @JvmStatic
            fun captureScreenshotOnUiThread(activity: MainActivity, resultData: ResultData, latch: CountDownLatch) {
                // Runs on the UI thread, where drawing the view is allowed. The waiting caller
                // reads resultData once the latch opens.
                try {
                    resultData.value = drawToPngDataUrl(activity.webView)
                } catch (e: Exception) {
                    Log.e(TAG, "Screenshot failed: ${e.message}", e)
                } finally {
                    // The latch opens even when drawing fails, so captureScreenshot returns at
                    // once with "" instead of waiting out its timeout.
                    latch.countDown()
                }
            }

            @JvmStatic
            fun captureScreenshotAsyncOnUiThread(activity: MainActivity, callbackName: String) {
                val json = try {
                    JSONObject().put("success", true).put("dataUrl", drawToPngDataUrl(activity.webView))
                } catch (e: Exception) {
                    JSONObject().put("success", false).put("error", e.message ?: "Screenshot failed")
                }
                activity.callJavaScript("if(typeof $callbackName==='function'){$callbackName($json);}")
            }

            private fun drawToPngDataUrl(view: WebView): String {
                // At least 1×1, because createBitmap throws on a zero size before the view is laid
                // out.
                val bitmap = Bitmap.createBitmap(maxOf(1, view.width), maxOf(1, view.height), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                bitmap.recycle()
                // NO_WRAP keeps the base64 on one line, as a data URL needs.
                return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            }

            /** Options: {"maxDurationSec": 60, "quality": "high" | "low"}. */
            @JvmStatic
            fun captureVideoControlledOnUiThread(activity: MainActivity, options: String) {
                try {
                    // Without camera permission, the page is told at once and no capture intent is
                    // launched.
                    if (!activity.holds(Manifest.permission.CAMERA)) {
                        val json = JSONObject().put("success", false).put("error", "Camera permission not granted")
                        activity.callJavaScript("if(typeof window.onVideoCaptured==='function'){window.onVideoCaptured($json);}")
                        return
                    }
                    val opts = if (options.isBlank()) JSONObject() else JSONObject(options)
                    val dir = File(activity.cacheDir, "capture").apply { mkdirs() }
                    // A millisecond timestamp gives each capture its own file name in
                    // cache/capture.
                    val file = File(dir, "video_${System.currentTimeMillis()}.mp4")
                    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
                    // Set before launching, so the result callback can find the file and check it.
                    activity.pendingVideoFile = file
                    val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        .putExtra(MediaStore.EXTRA_DURATION_LIMIT, opts.optInt("maxDurationSec", 60))
                        .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, if (opts.optString("quality", "high") == "low") 0 else 1)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    activity.videoCaptureLauncher.launch(intent)
                } catch (e: Exception) {
                    Log.e(TAG, "Video capture failed: ${e.message}", e)
                    val json = JSONObject().put("success", false).put("error", e.message ?: "Video capture failed")
                    activity.callJavaScript("if(typeof window.onVideoCaptured==='function'){window.onVideoCaptured($json);}")
                }
            }

            /** The argument is {"fileName": ..., "content": ...}; the file goes to Exports/. */
            @JvmStatic
            fun saveWebsiteExportOnUiThread(activity: MainActivity, argument: String) {
                val json = try {
                    val export = JSONObject(argument)
                    // File(...).name drops any directories, so "../site.html" is saved as
                    // Exports/site.html.
                    val name = File(export.getString("fileName")).name
                    val path = "Exports/$name"
                    if (activity.storageManager.writeFile(path, export.getString("content"))) {
                        JSONObject().put("success", true).put("path", path)
                    } else {
                        JSONObject().put("success", false).put("error", "Could not write $path")
                    }
                } catch (e: Exception) {
                    JSONObject().put("success", false).put("error", e.message ?: "Export failed")
                }
                activity.callJavaScript("if(typeof window.onWebsiteExportSaved==='function'){window.onWebsiteExportSaved($json);}")
            }

            /** Plays one file at a time: a new call stops the previous one. */
            @JvmStatic
            fun playAudioFileOnUiThread(path: String, bridge: AndroidBridge, activity: MainActivity) {
                // Stops and releases the previous player first, so only one file plays at a time.
                bridge.mediaPlayer?.release()
                bridge.mediaPlayer = null
                try {
                    val player = MediaPlayer()
                    bridge.mediaPlayer = player
                    if (path.startsWith("content://")) player.setDataSource(activity, Uri.parse(path)) else player.setDataSource(path)
                    player.setOnCompletionListener {
                        it.release()
                        // Clears the shared field only if it still holds this player, so a newer
                        // one started since is kept.
                        if (bridge.mediaPlayer === it) bridge.mediaPlayer = null
                        activity.callJavaScript("if(typeof window.onAudioPlaybackComplete==='function'){window.onAudioPlaybackComplete(${JSONObject.quote(path)});}")
                    }
                    player.prepare()
                    player.start()
                } catch (e: Exception) {
                    Log.e(TAG, "Audio playback failed: ${e.message}", e)
                    // A failed player is released, so no half-prepared player is left in the
                    // shared field.
                    bridge.mediaPlayer?.release()
                    bridge.mediaPlayer = null
                    activity.callJavaScript("if(typeof window.onAudioPlaybackError==='function'){window.onAudioPlaybackError(${JSONObject.quote(e.message ?: "Playback failed")});}")
                }
            }
        }

        @JavascriptInterface
        fun showToast(message: String) {
            // The runnable is given the message with code −1.
            activity.runOnUiThread(MainActivityRunnable(activity, message, -1))
        }

        /** The WebView drawn to a PNG data URL, or "" when it could not be drawn in time. */
        @JavascriptInterface
        fun captureScreenshot(): String {
            val result = ResultData()
            val latch = CountDownLatch(1)
            activity.runOnUiThread(BridgeTaskRunnable(activity, result, latch))
            // Blocks the bridge thread for up to ten seconds. A timeout and a failed draw both
            // return "".
            return if (latch.await(SCREENSHOT_TIMEOUT_S, TimeUnit.SECONDS)) result.value ?: "" else ""
        }

        @JavascriptInterface
        fun captureScreenshotAsync(callbackName: String) {
            activity.runOnUiThread(MainActivityRunnable(activity, callbackName, 4))
        }

        @JavascriptInterface
        fun captureVideoControlled(options: String) {
            activity.runOnUiThread(MainActivityRunnable(activity, options, 3))
        }

        @JavascriptInterface
        fun saveWebsiteExport(fileName: String, content: String) {
            // The two arguments are packed into one JSON string, because the runnable carries a
            // single string.
            val argument = JSONObject().put("fileName", fileName).put("content", content).toString()
            activity.runOnUiThread(MainActivityRunnable(activity, argument, 2))
        }

        @JavascriptInterface
        fun playAudioFile(path: String) {
            activity.runOnUiThread(BridgeTaskRunnable(path, this, activity))
        }

        @JavascriptInterface
        fun requestNotificationPermission() {
            // Below API 33 notifications need no runtime permission, so the page is told "true"
            // without a prompt.
            if (Build.VERSION.SDK_INT >= 33 && !activity.holds(Manifest.permission.POST_NOTIFICATIONS)) {
                activity.runOnUiThread { activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
            } else {
                activity.runOnUiThread(MainActivityRunnable(activity, "true", 0))
            }
        }

        @JavascriptInterface
        fun uploadLargeFile(
            localPath: String,
            accessToken: String,
            parentFolderId: String,
            fileName: String,
            mimeType: String,
            existingFileId: String,
            callbackName: String
        ) {
            activity.bridgeScope.launch {
                // Resolves to another uploadLargeFile that takes the activity as its second
                // argument, not to this method.
                uploadLargeFile(localPath, activity, accessToken, parentFolderId, fileName, mimeType, existingFileId, callbackName)
            }
        }

        /** Whether a path lies in the storage folder: a content:// URI, or a path under its root. */
        fun shouldUseSAF(path: String): Boolean =
            path.startsWith("content://") || activity.storageManager.isPathInSAFRoot(path)

        /** The path relative to the storage root, or null when it lies outside. */
        fun toSafRelativePath(path: String): String? {
            // Plain paths are made relative by the storage manager, which gives null outside the
            // root.
            if (!path.startsWith("content://")) return activity.storageManager.toRelativePath(path)
            return try {
                val uri = Uri.parse(path)
                // Strips the tree's document ID from the file's document ID. For example, tree
                // "primary:Notes" and document "primary:Notes/a/b.md" give "a/b.md".
                DocumentsContract.getDocumentId(uri).removePrefix(DocumentsContract.getTreeDocumentId(uri)).trimStart('/')
            } catch (e: Exception) {
                // A URI that is not a document URI inside a tree makes the DocumentsContract calls
                // throw, so the result is null.
                null
            }
        }

        // ── Storage ──

        @JavascriptInterface
        fun fileExists(path: String, callbackName: String) {
            // Storage reads that may be slow run on bridgeScope and answer through callbackName.
            // The write calls below return synchronously on the bridge thread.
            activity.bridgeScope.launch { activity.asyncBridgeBool({ activity.storageManager.fileExists(path) }, callbackName) }
        }

        @JavascriptInterface
        fun listFiles(path: String, callbackName: String) {
            activity.bridgeScope.launch { activity.asyncBridgeJson({ activity.storageManager.listFiles(path) }, callbackName) }
        }

        @JavascriptInterface
        fun getStorageInfo(callbackName: String) {
            activity.bridgeScope.launch { activity.asyncBridgeJson({ activity.storageManager.getStorageInfo() }, callbackName) }
        }

        @JavascriptInterface
        fun migrateFiles(callbackName: String) {
            activity.bridgeScope.launch { activity.asyncBridgeJson({ activity.storageManager.migrateFiles() }, callbackName) }
        }

        @JavascriptInterface
        fun getFileSize(path: String, callbackName: String) {
            activity.bridgeScope.launch { activity.asyncBridgeLong(callbackName) { activity.storageManager.getFileSize(path) } }
        }

        @JavascriptInterface
        fun readFile(path: String, callbackName: String) {
            activity.bridgeScope.launch { activity.asyncBridgeString(callbackName) { activity.storageManager.readFile(path) } }
        }

        @JavascriptInterface
        fun calculateFileHash(path: String, callbackName: String) {
            activity.bridgeScope.launch { activity.asyncBridgeString(callbackName) { activity.storageManager.calculateFileHash(path) } }
        }

        @JavascriptInterface
        fun writeFile(path: String, content: String): Boolean = activity.storageManager.writeFile(path, content)

        @JavascriptInterface
        fun writeFileBase64(path: String, base64: String): Boolean =
            try {
                // Invalid base64 makes Base64.decode throw IllegalArgumentException, reported as
                // false.
                activity.storageManager.writeFileBytes(path, Base64.decode(base64, Base64.DEFAULT))
            } catch (e: IllegalArgumentException) {
                false
            }

        @JavascriptInterface
        fun deleteFile(path: String): Boolean = activity.storageManager.deleteFile(path)

        @JavascriptInterface
        fun createDirectory(path: String): Boolean = activity.storageManager.createDirectoryPath(path)

        @JavascriptInterface
        fun directoryExists(path: String): Boolean = activity.storageManager.directoryExists(path)

        @JavascriptInterface
        fun getStorageRootPath(): String = activity.storageManager.getStorageRootPath()

        /**
         * True when a folder is configured or the fallback storage is in use.
         */
        @JavascriptInterface
        fun isStorageConfigured(): Boolean = activity.storageManager.isConfigured() || activity.storageManager.shouldUseFallback()

        @JavascriptInterface
        fun resetStorageConfig() = activity.storageManager.resetStorageConfig()

        /** Opens the folder picker; the page hears the outcome through onStorageSetupComplete. */
        @JavascriptInterface
        fun setupStorage() {
            activity.runOnUiThread { activity.storageSetupLauncher.launch(activity.storageManager.createStorageSetupIntent()) }
        }

        // ── Logs ──

        @JavascriptInterface
        fun log(level: String, message: String) = activity.logManager.log(level, message)

        @JavascriptInterface
        fun appendLog(content: String): Boolean = activity.logManager.appendLog(content)

        @JavascriptInterface
        fun writeLogFile(filename: String, content: String): Boolean = activity.logManager.writeLogFile(filename, content)

        @JavascriptInterface
        fun manualPrune(): Int = activity.logManager.manualPrune()

        @JavascriptInterface
        fun getLogFilePath(): String = activity.logManager.logFilePath

        private fun logFiles(): List<File> =
            File(activity.logManager.logFilePath).parentFile?.listFiles { f -> f.isFile && f.name.endsWith(".txt") }?.toList()
                ?: emptyList()

        /** The log files, newest first: [{"name","path","size","modified"}]. */
        @JavascriptInterface
        fun listLogFiles(): String {
            val array = JSONArray()
            for (file in logFiles().sortedWith(ListLogFilesComparator<File>())) {
                array.put(
                    JSONObject().put("name", file.name).put("path", file.absolutePath)
                        .put("size", file.length()).put("modified", file.lastModified())
                )
            }
            return array.toString()
        }

        /** Deletes all but the newest [keep] log files (the current one is never deleted). Returns how many went. */
        @JavascriptInterface
        fun cleanupLogFiles(keep: Int): Int {
            val current = activity.logManager.logFilePath
            // Negative keep values count as 0. Only files actually deleted are counted, and the
            // current log file is always skipped.
            return logFiles().sortedWith(CleanupLogFilesComparator<File>()).drop(maxOf(keep, 0))
                .count { it.absolutePath != current && it.delete() }
        }
    }
}
