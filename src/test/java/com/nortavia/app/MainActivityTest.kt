/*
 * Exercises MainActivity and its AndroidBridge: page loading and bridge registration, the file
 * chooser, WebView permission requests, pickers, camera capture, chunked uploads, notification
 * permission, toasts, screenshots, audio, storage and logs. Most tests call a bridge or activity
 * method, then answer the activity or permission request it starts through the activity shadow.
 * They then read the result the page receives as a script or named callback. Storage tests first
 * run useFallbackStorage, which cancels the folder picker so the app uses its own fallback folder.
 * Some tests clear the recorded scripts between calls so that awaiting finds the new result.
 */
package com.nortavia.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONArray
import org.json.JSONTokener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

class MainActivityTest : AppTest() {
    private val androidBridge: MainActivity.AndroidBridge get() = bridge("AndroidBridge")

    /**
     * setupStorage opens the document-tree picker. Cancelling it makes the app fall back to its
     * own folder and tell the page usingFallback true.
     */
    private fun useFallbackStorage() {
        androidBridge.setupStorage()
        idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertTrue(awaitCall("window.onStorageSetupComplete").getBoolean("usingFallback"))
    }

    @Test
    fun appStartsWithThePageAndItsBridges() {
        // The application is NortaViaApplication, and the page comes from the bundled assets with
        // JavaScript on. The eleven bridges must be registered in exactly this order.
        assertTrue(RuntimeEnvironment.getApplication() is NortaViaApplication)
        val shadow = Shadow.extract<RecordingWebViewShadow>(activity.webView)
        assertEquals("file:///android_asset/index.html", shadow.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertEquals(
            listOf(
                "AndroidBridge", "LlmBridge", "AndroidTtsBridge", "AndroidShareBridge", "AndroidImageBridge",
                "AndroidSecureStorageBridge", "PermissionBridge", "GooglePlayBillingBridge", "AndroidCloudSyncBridge",
                "AndroidPrintBridge", "WhisperBridge"
            ),
            shadow.interfaceNames
        )
        assertTrue(shadow.webChromeClient is WebChromeClientImpl)
    }

    @Test
    fun callJavaScriptRunsInThePage() {
        activity.callJavaScript("window.ping()")
        idle()
        assertEquals("window.ping()", scripts.last())
    }

    @Test
    fun fileChooserHandsOnPickedUrisOrNull() {
        val chrome = Shadow.extract<RecordingWebViewShadow>(activity.webView).webChromeClient
        // Given a non-null start, the final assertNull shows that the cancelled chooser passed
        // null to the callback.
        var received: Array<Uri>? = emptyArray()
        chrome.onShowFileChooser(activity.webView, { received = it }, null)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val a = Uri.parse("content://docs/a")
        val b = Uri.parse("content://docs/b")
        // Two URIs in ClipData, as a multi-select pick returns them; both reach the callback, in
        // order.
        val data = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data)
        assertArrayEquals(arrayOf(a, b), received)

        chrome.onShowFileChooser(activity.webView, { received = it }, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(received)
    }

    @Test
    fun pagePermissionsAreGrantedAskedOrDenied() {
        answerPermissionRequest(false) // the first-launch notification request
        // The camera is already held, so the page's video request is granted with no system
        // prompt.
        grant(Manifest.permission.CAMERA)
        val held = FakePermissionRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        activity.handleWebViewPermissionRequest(held)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), held.granted)

        // The microphone isn't held: the app asks for RECORD_AUDIO, and refusing it denies the
        // page's request.
        val refused = FakePermissionRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        activity.handleWebViewPermissionRequest(refused)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermissionRequest(false)
        assertTrue(refused.denied)

        // One granted answer covers both resources, so two come back granted.
        val both = FakePermissionRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        activity.handleWebViewPermissionRequest(both)
        answerPermissionRequest(true)
        assertEquals(both.granted.toString(), 2, both.granted!!.size)
    }

    @Test
    fun customModelPickerCopiesTheGguf() {
        val llm: LlmBridge = bridge("LlmBridge")
        // The picked file is copied into the models folder under its own name and becomes the
        // custom model path.
        llm.selectCustomModel()
        idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        val source = File(activity.cacheDir, "my-model.gguf").apply { writeText("weights") }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        val result = awaitCall("window.onCustomModelSelected")
        assertTrue(result.toString(), result.getBoolean("success"))
        assertEquals(File(llm.getModelsDir(), "my-model.gguf").path, llm.getCustomModelPath())
        assertEquals("weights", File(llm.getCustomModelPath()).readText())

        RecordingWebViewShadow.scripts.clear()
        activity.launchCustomModelPicker()
        idle()
        // A file without the .gguf ending is refused, and onCustomModelSelected reports success
        // false.
        val notGguf = File(activity.cacheDir, "notes.txt").apply { writeText("x") }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notGguf)))
        assertFalse(awaitCall("window.onCustomModelSelected").getBoolean("success"))
    }

    @Test
    fun uploadFileInChunksPutsRangesAndReportsProgress() {
        val ranges = mutableListOf<String>()
        var received = 0L
        val url = serve { exchange ->
            ranges.add(exchange.requestHeaders.getFirst("Content-Range"))
            received += exchange.requestBody.readBytes().size
            // The first PUT gets 308, so the upload goes on. The second gets 200 with the file's
            // metadata, which becomes the result.
            if (ranges.size == 1) exchange.reply(308, ByteArray(0)) else exchange.reply(200, """{"id":"drive-1","name":"big.bin"}""".toByteArray())
        }
        // 9 MiB is 9,437,184 bytes. In 8 MiB chunks the ranges are 0-8388607 and 8388608-9437183,
        // each followed by the total after the slash.
        val size = 9L * 1024 * 1024
        // The name holds a space, a plus sign and a percent sign; the upload still reads the file
        // by its path.
        val file = File(activity.cacheDir, "big 1+1 100%.bin").apply { writeBytes(ByteArray(size.toInt())) }
        val result = whileIdling { activity.uploadFileInChunks(file.path, "$url/session", size, "onUp") }
        assertEquals("drive-1", result.getString("id"))
        assertEquals(listOf("bytes 0-8388607/$size", "bytes 8388608-${size - 1}/$size"), ranges)
        assertEquals(size, received)
        // After idle, the page has been sent a final progress report of 100 percent, with bytes
        // sent equal to the total.
        idle()
        assertTrue(scripts.any { it.contains("window.onUp(100, $size, $size)") })

        // A 500 answer makes the upload throw an IOException that names the status, instead of
        // returning.
        val refusing = serve { it.reply(500, "quota".toByteArray()) }
        try {
            whileIdling { activity.uploadFileInChunks(file.path, "$refusing/session", size, "onUp") }
            fail("A refused chunk must throw")
        } catch (e: java.io.IOException) {
            assertTrue(e.message!!.contains("HTTP 500"))
        }
    }

    @Test
    fun uploadLargeFileReportsAMissingFile() {
        // A missing file is reported through the named callback with success false, not thrown.
        androidBridge.uploadLargeFile("/nowhere/a.bin", "token", "folder", "a.bin", "application/octet-stream", "", "onLarge")
        val result = awaitCall("onLarge")
        assertFalse(result.getBoolean("success"))
        assertEquals("File not found: /nowhere/a.bin", result.getString("error"))
    }

    @Test
    fun notificationPermissionResultReachesThePage() {
        // The activity asks for POST_NOTIFICATIONS on launch, and that request is answered before
        // the bridge asks again.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissionRequest(false) // the first-launch request
        androidBridge.requestNotificationPermission()
        idle()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissionRequest(false)
        assertTrue(awaitScript("window.onNotificationPermissionResult(false)").isNotEmpty())
        // With the permission granted, the page is told true without the test answering any
        // prompt.
        grant(Manifest.permission.POST_NOTIFICATIONS)
        androidBridge.requestNotificationPermission()
        awaitScript("window.onNotificationPermissionResult(true)")
    }

    @Test
    fun toastAndScreenshots() {
        androidBridge.showToast("Saved")
        idle()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        // Both forms give a PNG data URL; the async one passes it as dataUrl to the named
        // callback.
        assertTrue(androidBridge.captureScreenshot().startsWith("data:image/png;base64,"))
        androidBridge.captureScreenshotAsync("onShot")
        assertTrue(awaitCall("onShot").getString("dataUrl").startsWith("data:image/png;base64,"))
    }

    @Test
    fun videoCaptureNeedsTheCameraAndReturnsTheFile() {
        // Without camera permission the page gets an error and no capture intent is started.
        androidBridge.captureVideoControlled("""{"maxDurationSec":30,"quality":"low"}""")
        assertEquals("Camera permission not granted", awaitCall("window.onVideoCaptured").getString("error"))
        grant(Manifest.permission.CAMERA)
        androidBridge.captureVideoControlled("""{"maxDurationSec":30,"quality":"low"}""")
        idle()
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)
        // maxDurationSec 30 becomes EXTRA_DURATION_LIMIT 30, and quality "low" becomes
        // EXTRA_VIDEO_QUALITY 0.
        assertEquals(30, capture.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
        assertEquals(0, capture.intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1))
        // The test plays the camera app: it writes 100 bytes to the file behind EXTRA_OUTPUT under
        // cacheDir/capture, then returns RESULT_OK. sizeBytes reports those 100 bytes.
        val video = File(activity.cacheDir, "capture/" + capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment)
        video.writeBytes(ByteArray(100))
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        val result = awaitCall("window.onVideoCaptured")
        assertTrue(result.getBoolean("success"))
        assertEquals(100, result.getInt("sizeBytes"))
    }

    @Test
    fun websiteExportGoesToExports() {
        useFallbackStorage()
        // The "../" is dropped, so the export lands at Exports/site.html inside storage.
        androidBridge.saveWebsiteExport("../site.html", "<html>site</html>")
        val saved = awaitCall("window.onWebsiteExportSaved")
        assertEquals(saved.toString(), "Exports/site.html", saved.getString("path"))
        assertEquals("<html>site</html>", activity.storageManager.readFile("Exports/site.html"))
    }

    @Test
    fun audioPlaysOneFileAtATime() {
        val first = File(activity.cacheDir, "a.m4a").path
        val second = File(activity.cacheDir, "b.m4a").path
        // Each file is registered with a 500 ms duration and no preparation delay. A path with no
        // media info makes playback fail.
        for (path in listOf(first, second)) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(500, 0))
        androidBridge.playAudioFile(first)
        idle()
        val firstPlayer: MediaPlayer = androidBridge.mediaPlayer!!
        assertTrue(firstPlayer.isPlaying)
        // Starting a second file ends the first player, which is left in END state.
        androidBridge.playAudioFile(second)
        idle()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstPlayer).state)
        // One second of looper time passes the 500 ms duration. The completion callback carries
        // the path as a JSON string, read back with JSONTokener.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals(second, JSONTokener(awaitScript("window.onAudioPlaybackComplete(").substringAfter("Complete(")).nextValue())
        androidBridge.playAudioFile(File(activity.cacheDir, "unknown.m4a").path)
        awaitScript("window.onAudioPlaybackError(")
    }

    @Test
    fun storageJobsFromThePage() {
        useFallbackStorage()
        assertTrue(androidBridge.isStorageConfigured())
        assertTrue(androidBridge.writeFile("Notebooks/a.txt", "hello"))
        // "AAEC" is valid Base64 for three bytes, which getFileSize later reports. "not base64!"
        // is refused with false.
        assertTrue(androidBridge.writeFileBase64("Media/b.bin", "AAEC"))
        assertFalse(androidBridge.writeFileBase64("Media/c.bin", "not base64!"))
        // Read-type calls answer through a named callback, with the value under "v".
        androidBridge.fileExists("Notebooks/a.txt", "onExists")
        assertTrue(awaitCall("onExists").getBoolean("v"))
        androidBridge.readFile("Notebooks/a.txt", "onRead")
        assertEquals("hello", awaitCall("onRead").getString("v"))
        androidBridge.getFileSize("Media/b.bin", "onSize")
        assertEquals(3, awaitCall("onSize").getInt("v"))
        androidBridge.calculateFileHash("Notebooks/a.txt", "onHash")
        // Expected value: lower-case hex SHA-256 of the file's bytes.
        val expected = MessageDigest.getInstance("SHA-256").digest("hello".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(expected, awaitCall("onHash").getString("v"))
        androidBridge.listFiles("Notebooks", "onList")
        assertEquals("a.txt", awaitCall("onList").getJSONObject("v").getJSONArray("files").getJSONObject(0).getString("name"))
        // A folder that doesn't exist gives success false inside "v" rather than a failure of the
        // call.
        androidBridge.listFiles("Missing", "onMissing")
        assertFalse(awaitCall("onMissing").getJSONObject("v").getBoolean("success"))
        assertTrue(androidBridge.createDirectory("Backups/Manual"))
        assertTrue(androidBridge.directoryExists("Backups/Manual"))
        assertTrue(androidBridge.deleteFile("Notebooks/a.txt"))
        // A second delete returns false, since the file is already gone.
        assertFalse(androidBridge.deleteFile("Notebooks/a.txt"))
        androidBridge.getStorageInfo("onInfo")
        // b.bin is still in the fallback folder, so the count is at least one.
        assertTrue(awaitCall("onInfo").getJSONObject("v").getInt("fallbackFileCount") >= 1)
        assertEquals(activity.storageManager.getFallbackStorageDir().path, androidBridge.getStorageRootPath())
        androidBridge.resetStorageConfig()
        assertFalse(androidBridge.isStorageConfigured())
    }

    @Test
    fun storagePathsAreRecognised() {
        useFallbackStorage()
        val root = activity.storageManager.getFallbackStorageDir().path
        // A path under the fallback root counts as storage and maps to its path relative to that
        // root; other absolute paths don't count.
        assertTrue(androidBridge.shouldUseSAF("$root/Notebooks/a.nxl"))
        assertEquals("Notebooks/a.nxl", androidBridge.toSafRelativePath("$root/Notebooks/a.nxl"))
        assertFalse(androidBridge.shouldUseSAF("/data/elsewhere/a.nxl"))
        // A document URI whose encoded id is primary:NortaVia/Notebooks/a.nxl maps to the same
        // relative path as the file path above.
        val doc = "content://com.android.externalstorage.documents/tree/primary%3ANortaVia/document/primary%3ANortaVia%2FNotebooks%2Fa.nxl"
        assertTrue(androidBridge.shouldUseSAF(doc))
        assertEquals("Notebooks/a.nxl", androidBridge.toSafRelativePath(doc))
    }

    @Test
    fun logsAreWrittenListedAndPruned() {
        Thread.sleep(1100) // the prune that startLogging runs a second after start goes first
        androidBridge.log("INFO", "hello log")
        assertTrue(androidBridge.appendLog("appended\n"))
        val current = File(androidBridge.getLogFilePath())
        assertTrue(current.readText().contains("[INFO] hello log"))
        // Each log file opens with a line of 60 '=' characters.
        assertTrue(current.readText().startsWith("=".repeat(60)))
        val dir = current.parentFile!!
        // Three old-named files with modification times 1, 2 and 3 seconds back. The newest-first
        // listing is therefore the current log, then days 1, 2 and 3.
        val old = (1..3).map { File(dir, "NortaVia_2020-01-0$it-00-00-00_UTC.txt").apply { writeText("old"); setLastModified(System.currentTimeMillis() - it * 1000L) } }
        val names = JSONArray(androidBridge.listLogFiles()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
        assertEquals(listOf(current.name) + old.map { it.name }, names)
        // Files are dated by their names: these are years old however recent their timestamps
        assertEquals(3, androidBridge.manualPrune())
        assertTrue(current.exists())
        assertTrue(androidBridge.writeLogFile("NortaVia_extra.txt", "x"))
        // Aged 60 seconds, the extra file is the only one cleanupLogFiles(1) removes, while the
        // current log stays.
        File(dir, "NortaVia_extra.txt").setLastModified(System.currentTimeMillis() - 60_000)
        assertEquals(1, androidBridge.cleanupLogFiles(1))
        assertTrue(current.exists())
    }
}
