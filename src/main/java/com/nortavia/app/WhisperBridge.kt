/*
 * Connects a WebView's JavaScript to on-device speech recognition. JavaScript calls start
 * downloads and transcriptions on a background IO scope, and results go back as JavaScript
 * callbacks posted to the WebView. The installed model is the newest finished file in the model
 * folder; it is loaded into a native handle and reloaded only when that file's path changes.
 * modelLock guards the handle and runs one transcription at a time, each with its own progress
 * listener.
 */
package com.nortavia.app

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.CpuThreads

/**
 * On-device speech recognition bridge: downloads a verified speech model into the app's
 * speech-model folder and transcribes audio through WhisperInference.
 */
class WhisperBridge(val context: Context, private val webView: WebView?) {

    companion object {
        private const val TAG = "WhisperBridge"
        private const val MODEL_DIR = "models/whisper"
    }

    /**
     * SupervisorJob keeps one failed job from cancelling the scope's other jobs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val modelLock = Any()
    /**
     * The native model handle, where 0 means nothing is loaded; it is only read and written inside
     * modelLock.
     */
    private var handle = 0L
    private var loadedModelPath: String? = null

    private fun modelDir(): File = File(context.filesDir, MODEL_DIR).apply { mkdirs() }

    /** The installed model: a finished file in the speech-model folder (not .partial or .sha256). */
    private fun installedModel(): File? =
        modelDir().listFiles { f -> f.isFile && !f.name.endsWith(".partial") && !f.name.endsWith(".sha256") }
            ?.maxByOrNull { it.lastModified() }

    /**
     * Callers run on IO threads, so the script is posted to the view's thread; with no webView the
     * callback is dropped.
     */
    private fun evaluate(js: String) {
        val view = webView ?: return
        view.post { view.evaluateJavascript(js, null) }
    }

    /** Options: {"modelId","url","sha256","filename","expectedMB"}; the outcome goes to onWhisperModelDownload. */
    @JavascriptInterface
    fun downloadModel(optionsJson: String): String {
        return try {
            val options = JSONObject(optionsJson)
            val modelId = options.getString("modelId")
            val url = options.getString("url")
            val sha256 = options.getString("sha256")
            // Taking only the last path component keeps a value like "../x.bin" inside the model
            // folder as "x.bin"; without a filename the default is "<modelId>.bin".
            val filename = File(options.optString("filename", "$modelId.bin")).name
            // getString already throws when the key is missing; this also rejects a blank hash
            // before anything is launched.
            if (sha256.isBlank()) throw IllegalArgumentException("sha256 is required")
            scope.launch { downloadModelById(File(modelDir(), filename), url, sha256, filename, modelId, options) }
            JSONObject().put("status", "started").toString()
        } catch (e: Exception) {
            // Bad options are reported in the return value rather than through a callback.
            JSONObject().put("success", false).put("error", e.message ?: "Invalid options").toString()
        }
    }

    /** Transcribes base64 audio; the text goes to onWhisperTranscriptionComplete(jobId, text). */
    @JavascriptInterface
    fun transcribeBase64(mimeType: String, base64Data: String, jobId: String, language: String) {
        // Returns at once; the outcome arrives only through the JavaScript callbacks.
        scope.launch { transcribeBase64Async(mimeType, base64Data, jobId, language) }
    }

    @JavascriptInterface
    fun getStatus(): String {
        val model = installedModel()
        return JSONObject()
            .put("nativeLoaded", WhisperInference.isNativeLoaded())
            .put("initError", WhisperInference.getInitError() ?: JSONObject.NULL)
            .put("modelInstalled", model != null)
            .put("modelPath", model?.absolutePath ?: JSONObject.NULL)
            .toString()
    }

    fun reportResult(json: JSONObject) {
        // The object's JSON text is pasted in as a JavaScript object literal.
        evaluate("if(typeof window.onWhisperModelDownload==='function'){window.onWhisperModelDownload($json);}")
    }

    fun reportProgress(percent: Int, text: String) {
        // quote turns the text into an escaped JavaScript string literal, while the number is
        // inserted as it is.
        evaluate("if(typeof window.onWhisperDownloadProgress==='function'){window.onWhisperDownloadProgress($percent, ${JSONObject.quote(text)});}")
    }

    /** Loads the installed model once, transcribes [path] and returns the text. */
    fun _transcribeFileWithProgress(path: String, language: String, jobId: String): String {
        if (!WhisperInference.isNativeLoaded()) {
            throw IllegalStateException("Speech engine not available: ${WhisperInference.getInitError()}")
        }
        val model = installedModel() ?: throw IllegalStateException("No speech model installed")
        synchronized(modelLock) {
            // Reloads when nothing is loaded or a different file is now the newest, unloading the
            // old handle first.
            if (handle == 0L || loadedModelPath != model.absolutePath) {
                if (handle != 0L) WhisperInference.nativeUnload(handle)
                handle = WhisperInference.nativeLoadModel(model.absolutePath, CpuThreads.optimalCount(TAG))
                // Clearing the path on failure makes the next call retry the load.
                loadedModelPath = if (handle != 0L) model.absolutePath else null
                if (handle == 0L) throw IllegalStateException("Speech model failed to load: ${model.name}")
                Log.i(TAG, "Speech model loaded: ${model.name}")
            }
            // The listener is set inside the lock, so progress is reported under this job's id.
            WhisperInference.setProgressListener { percent ->
                evaluate("if(typeof window.onWhisperProgress==='function'){window.onWhisperProgress(${JSONObject.quote(jobId)}, $percent);}")
            }
            try {
                // A blank language becomes "auto"; a result with an "error" key is turned into an
                // exception.
                val result = JSONObject(WhisperInference.nativeTranscribeFile(handle, path, language.ifBlank { "auto" }))
                if (result.has("error")) throw IllegalStateException(result.getString("error"))
                return result.optString("text", "")
            } finally {
                // Cleared in finally, so a failed run leaves no listener pointing at its job.
                WhisperInference.setProgressListener(null)
            }
        }
    }

    fun _emitTranscriptionComplete(jobId: String, text: String) {
        evaluate("if(typeof window.onWhisperTranscriptionComplete==='function'){window.onWhisperTranscriptionComplete(${JSONObject.quote(jobId)}, ${JSONObject.quote(text)});}")
    }

    fun _emitTranscriptionError(jobId: String, message: String) {
        Log.w(TAG, "Transcription $jobId failed: $message")
        evaluate("if(typeof window.onWhisperTranscriptionError==='function'){window.onWhisperTranscriptionError(${JSONObject.quote(jobId)}, ${JSONObject.quote(message)});}")
    }
}
