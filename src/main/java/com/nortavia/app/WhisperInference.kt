package com.nortavia.app

import android.util.Log

/**
 * JNI bridge to the native Whisper library (libwhisper_jni.so) for on-device inference.
 *
 * Native entry points use @JvmStatic so they are static methods on this class.
 * Java/Kotlin callers can also call them via WhisperInference.Companion.method().
 *
 * Library loading is tolerant: both UnsatisfiedLinkError and any other Exception are
 * caught, so a failed load does not break the class static init.
 */
class WhisperInference {

    companion object {
        private const val TAG = "WhisperInference"

        /** Whether the native library was loaded successfully. */
        private var initialized = false
        private var initError: String? = null

        /**
         * loadLibrary must run before nativeInit because nativeInit is native and resolves against
         * that library. initialized becomes true only after both succeed.
         */
        init {
            try {
                System.loadLibrary("whisper_jni")
                Log.i(TAG, "System.loadLibrary(whisper_jni) succeeded")
                nativeInit()
                initialized = true
                Log.i(TAG, "libwhisper_jni.so loaded and nativeInit() succeeded")
            } catch (e: UnsatisfiedLinkError) {
                // On failure, initError keeps the reason for getInitError, and initialized stays
                // false, so callers can check it before using any external method.
                initError = "UnsatisfiedLinkError: ${e.message}"
                Log.w(TAG, "Failed to load libwhisper_jni.so: ${e.message}")
                initialized = false
            } catch (e: Exception) {
                initError = "${e.javaClass.simpleName}: ${e.message}"
                Log.w(TAG, "whisper_jni init failed: ${e.javaClass.simpleName}: ${e.message}")
                initialized = false
            }
        }

        /** Check if the native library was loaded successfully. */
        fun isNativeLoaded(): Boolean = initialized
        /**
         * Returns null when loading succeeded.
         */
        fun getInitError(): String? = initError

        /** Listener for progress reported by native code through [onNativeProgress]. */
        @Volatile
        private var progressListener: ((Int) -> Unit)? = null

        /**
         * Passing null stops progress delivery. The field is volatile so a native callback thread
         * sees the latest listener.
         */
        fun setProgressListener(listener: ((Int) -> Unit)?) {
            progressListener = listener
        }

        @JvmStatic
        @Suppress("unused") // called from JNI
        fun onNativeProgress(percent: Int) {
            try {
                // The listener is read once, so a concurrent setProgressListener(null) cannot null
                // it out mid-call. Percent is forwarded unchanged.
                progressListener?.invoke(percent)
            } catch (t: Throwable) {
                // Swallow Throwable so a failing listener never propagates back into native code.
                Log.w(TAG, "onNativeProgress: listener threw ${t.javaClass.simpleName}: ${t.message}")
            }
        }

        @JvmStatic
        private external fun nativeInit()

        /**
         * Load a model from the given file path.
         * @param modelPath Path to the model file
         * @param nThreads  Number of threads for inference
         * @return Native opaque handle
         */
        @JvmStatic
        external fun nativeLoadModel(modelPath: String, nThreads: Int): Long

        @JvmStatic
        external fun nativeTranscribe(handle: Long, samples: FloatArray, language: String): String

        @JvmStatic
        external fun nativeTranscribeFile(
            handle: Long,
            filePath: String,
            language: String
        ): String

        @JvmStatic
        external fun nativeUnload(handle: Long)

        /**
         * Abort an in-progress transcription.
         */
        @JvmStatic
        external fun nativeCancel(handle: Long)

        /**
         * Query backend diagnostics from the native library.
         */
        @JvmStatic
        external fun nativeBackendInfo(): String

    }

}
