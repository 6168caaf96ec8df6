package com.nortavia.app

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Kotlin wrapper around the native llama_jni bridge.
 * Provides coroutine-safe model loading, inference, and unloading.
 *
 * Thread safety model:
 * - `loadMutex` serialises load AND unload transitions so the state machine
 *   `(handle, currentModelPath, isLoaded)` is mutually exclusive.
 * - `inferenceMutex` serialises inference calls. Unload acquires it before
 *   freeing the handle so in-flight native reads never see freed memory.
 * - The instance's monitor is held while the handle is freed and while cancel
 *   reads it, so cancel never signals a freed handle.
 */
class LlamaInference {

    companion object {
        private const val TAG = "LlamaInference"

        /**
         * If the library fails to load, the error is only logged; later native calls will then
         * throw UnsatisfiedLinkError.
         */
        init {
            try {
                System.loadLibrary("llama_jni")
                nativeInit()
                Log.i(TAG, "Native library loaded and backend initialized")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Failed to load native library: ${e.message}")
            }
        }

        // JNI declarations
        @JvmStatic
        private external fun nativeInit()

        @JvmStatic
        external fun nativeBackendInfo(): String

        @JvmStatic
        external fun nativeLoadModel(modelPath: String, ctxSize: Int, nThreads: Int): Long

        @JvmStatic
        external fun nativeLoadModelWithMmproj(modelPath: String, ctxSize: Int, nThreads: Int, mmprojPath: String): Long

        @JvmStatic
        external fun nativeCancel(handle: Long)

        @JvmStatic
        external fun nativeUnload(handle: Long)

        @JvmStatic
        external fun nativeGenerate(
            handle: Long,
            messagesJson: String,
            temperature: Float,
            maxTokens: Int,
            topK: Int,
            topP: Float,
            repeatPenalty: Float,
        ): String

        @JvmStatic
        external fun nativeGenerateStreaming(
            handle: Long,
            messagesJson: String,
            temperature: Float,
            maxTokens: Int,
            topK: Int,
            topP: Float,
            repeatPenalty: Float,
            listener: InferenceListener,
        )
    }

    interface InferenceListener {
        fun onToken(piece: String)
        fun onComplete(model: String?, tokensGenerated: Int, tokensPrompt: Int, finishReason: String?)
        fun onError(message: String)
    }

    @Volatile
    var handle: Long = 0L
        private set

    @Volatile
    private var currentModelPath: String? = null

    @Volatile
    private var isLoaded = false

    /** Serialises load/unload so the state machine is mutually exclusive. */
    private val loadMutex = Mutex()

    /**
     * Serialises inference calls and gates unload. Unload acquires this
     * after signalling cancel so no inference is touching the handle when
     * the native memory is freed.
     */
    private val inferenceMutex = Mutex()

    /** Whether a model is currently loaded. */
    val isModelLoaded: Boolean get() = isLoaded && handle != 0L

    /** Get the currently loaded model path. */
    fun getLoadedModelPath(): String? = if (isLoaded) currentModelPath else null

    /**
     * Load a GGUF model from the given file path.
     *
     * @param modelPath Absolute path to the .gguf file
     * @param ctxSize Context window size (default 8192)
     * @param nThreads Number of CPU threads (default 4)
     * @return Load duration in ms (0 if the model was already loaded), or failure with error
     */
    suspend fun loadModel(
        modelPath: String,
        ctxSize: Int = 8192,
        nThreads: Int = 4,
        mmprojPath: String? = null,
    ): Result<Long> = withContext(Dispatchers.IO) {
        loadMutex.withLock {
            // Reload only when nothing usable is loaded or a different path is requested; asking
            // again for the same loaded path returns success with a duration of 0 and keeps the
            // existing handle.
            if (!isLoaded || handle == 0L || currentModelPath != modelPath) {
                // If another model (or a stale handle) is present, unload it first (blocks on in-flight inference).
                if (handle != 0L) {
                    Log.i(TAG, "loadModel: unloading previous model (cancel + mutex)")
                    // Cancel is signalled before taking inferenceMutex so a running generation
                    // stops early and releases the lock, instead of this load waiting for it to
                    // finish on its own.
                    nativeCancel(handle)
                    inferenceMutex.withLock {
                        // Checked again under inferenceMutex because the handle may have changed
                        // while this coroutine waited for the lock.
                        if (handle != 0L) {
                            synchronized(this@LlamaInference) {
                                nativeUnload(handle)
                                handle = 0
                            }
                            isLoaded = false
                            currentModelPath = null
                            Log.i(TAG, "loadModel: previous model unloaded")
                        }
                    }
                }
            } else {
                Log.i(TAG, "loadModel: already loaded ($modelPath)")
                return@withContext Result.success(0L)
            }

            // Log the vision projector size for diagnostics.
            if (mmprojPath != null) {
                val projFile = File(mmprojPath)
                // Integer division rounds down, so a projector under 1 MB logs as 0MB, the same as
                // a missing file.
                val sizeMb = if (projFile.exists()) projFile.length() / (1024 * 1024) else 0
                Log.i(TAG, "loadModel: vision projector: $mmprojPath (${sizeMb}MB)")
            } else {
                Log.i(TAG, "loadModel: no vision projector (text-only mode)")
            }

            val startTime = System.currentTimeMillis()
            // inferenceMutex is held during the native load so no generate call can start against
            // a handle that is still being replaced.
            val result = inferenceMutex.withLock {
                if (mmprojPath != null) {
                    Log.i(TAG, "loadModel: calling nativeLoadModelWithMmproj (vision enabled)")
                    try {
                        nativeLoadModelWithMmproj(modelPath, ctxSize, nThreads, mmprojPath)
                    } catch (e: UnsatisfiedLinkError) {
                        // A missing JNI symbol for the vision entry point means the native library
                        // has no mmproj support; the model is then loaded text-only, so a success
                        // here does not guarantee vision is active.
                        Log.w(TAG, "loadModel: nativeLoadModelWithMmproj not available (${e.message}), falling back to text-only")
                        nativeLoadModel(modelPath, ctxSize, nThreads)
                    } catch (e: RuntimeException) {
                        // If loading with the vision projector throws, fall back to text-only mode.
                        Log.e(TAG, "nativeLoadModelWithMmproj threw RuntimeException: ${e.message}")
                        Log.w(TAG, "Falling back to text-only model loading (vision disabled)")
                        // The fallback result replaces the vision load, so a successful Result may
                        // describe a text-only model even though mmprojPath was given.
                        nativeLoadModel(modelPath, ctxSize, nThreads)
                    }
                } else {
                    nativeLoadModel(modelPath, ctxSize, nThreads)
                }
            }
            val loadTime = System.currentTimeMillis() - startTime

            // A native return value of 0 means failure; state is only updated on a non-zero
            // handle, so a failed load leaves the model unloaded (any previous model was already
            // freed above).
            if (result != 0L) {
                handle = result
                currentModelPath = modelPath
                isLoaded = true
                Log.i(TAG, "loadModel: success in ${loadTime}ms (handle=$result, vision=${mmprojPath != null})")
                Result.success(loadTime)
            } else {
                Log.e(TAG, "loadModel: native load failed for $modelPath")
                Result.failure(Exception("Failed to load model: $modelPath"))
            }
        }
    }

    /**
     * Generate a completion synchronously (returns full JSON result).
     */
    suspend fun generate(
        messagesJson: String,
        temperature: Float = 0.3f,
        maxTokens: Int = -1,
        topK: Int = 40,
        topP: Float = 0.95f,
        repeatPenalty: Float = 1.0f,
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        inferenceMutex.withLock {
            // Checked under inferenceMutex so unload cannot free the handle between this check and
            // the native call.
            if (!isLoaded || handle == 0L) {
                return@withContext Result.failure(Exception("Model not loaded"))
            }

            val jsonResult = nativeGenerate(
                handle, messagesJson,
                temperature, maxTokens, topK, topP, repeatPenalty
            )

            try {
                // The native side reports failures as a JSON object with an "error" key rather
                // than by throwing; unparseable output also becomes a failure Result.
                val json = JSONObject(jsonResult)
                if (json.has("error")) {
                    Result.failure(Exception(json.getString("error")))
                } else {
                    Result.success(json)
                }
            } catch (e: Exception) {
                Result.failure(Exception("Failed to parse inference result: ${e.message}"))
            }
        }
    }

    /**
     * Generate a completion with streaming tokens via listener.
     */
    suspend fun generateStreaming(
        messagesJson: String,
        temperature: Float = 0.7f,
        maxTokens: Int = -1,
        topK: Int = 40,
        topP: Float = 0.95f,
        repeatPenalty: Float = 1.0f,
        listener: InferenceListener,
    ) = withContext(Dispatchers.IO) {
        inferenceMutex.withLock {
            if (!isLoaded || handle == 0L) {
                // The not-loaded case is reported through the listener, not by throwing, so
                // callers always receive onError or the native callbacks.
                listener.onError("Model not loaded")
                return@withContext
            }

            nativeGenerateStreaming(
                handle, messagesJson,
                temperature, maxTokens, topK, topP, repeatPenalty,
                listener
            )
        }
    }

    /**
     * Signal cancellation of an in-flight inference. Safe to call from any thread.
     */
    fun cancel() {
        // Takes only the monitor that guards freeing the handle, not inferenceMutex, so this can be
        // called while a generation holds inferenceMutex; it only signals and never waits on it.
        synchronized(this) {
            if (handle != 0L) {
                nativeCancel(handle)
                Log.i(TAG, "cancel: requested")
            }
        }
    }

    /**
     * Unload the current model and free native resources.
     * Acquires loadMutex first, then signals cancel and acquires inferenceMutex,
     * so the model is freed only once no inference holds the lock.
     */
    suspend fun unload() = withContext(Dispatchers.IO) {
        // loadMutex is taken first, matching loadModel's order (loadMutex then inferenceMutex), so
        // the two never deadlock against each other.
        loadMutex.withLock {
            if (handle != 0L) {
                Log.i(TAG, "unload: signalling cancel and waiting for inference mutex")
                // Cancel is sent before waiting on inferenceMutex so an in-flight generation
                // finishes quickly and the native memory is freed only after it releases the lock.
                nativeCancel(handle)
                inferenceMutex.withLock {
                    // Re-checked under the lock; the else branch covers a handle already cleared
                    // by another unload.
                    if (handle != 0L) {
                        Log.i(TAG, "unload: freeing model")
                        synchronized(this@LlamaInference) {
                            nativeUnload(handle)
                            handle = 0
                        }
                        isLoaded = false
                        currentModelPath = null
                        Log.i(TAG, "unload: complete")
                    } else {
                        Log.i(TAG, "unload: already unloaded (concurrent unload)")
                    }
                }
            }
        }
    }

    /**
     * Get backend information as a JSON object.
     */
    fun getBackendInfo(): JSONObject {
        return try {
            JSONObject(nativeBackendInfo())
        } catch (e: Exception) {
            Log.w(TAG, "getBackendInfo failed: ${e.message}")
            // Failures are returned as a JSON object with an "error" key instead of throwing,
            // mirroring the native error format.
            JSONObject().apply { put("error", e.message ?: "unknown") }
        }
    }
}
