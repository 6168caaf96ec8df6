package com.nortavia.app

import android.util.Base64
import android.util.Log
import java.io.File

private const val TAG = "WhisperBridge"

/**
 * Decodes Base64 audio into a temp file and transcribes it.
 */
internal suspend fun WhisperBridge.transcribeBase64Async(
    mimeType: String,
    base64Data: String,
    jobId: String,
    language: String
) {
    // Determine cache file extension from mimeType
    val ext = when {
        // Checked in order, so the first matching substring wins; for example "audio/mp4" becomes
        // m4a and an unknown type becomes bin.
        mimeType.contains("wav")  -> "wav"
        mimeType.contains("x-wav") -> "wav"
        mimeType.contains("mp3")  -> "mp3"
        mimeType.contains("mpeg") -> "mp3"
        mimeType.contains("mp4")  -> "m4a"
        mimeType.contains("m4a")  -> "m4a"
        mimeType.contains("ogg")  -> "ogg"
        mimeType.contains("opus") -> "ogg"
        mimeType.contains("webm") -> "webm"
        mimeType.contains("flac") -> "flac"
        mimeType.contains("aac")  -> "aac"
        mimeType.contains("3gp")  -> "3gp"
        else                      -> "bin"
    }

    // Write decoded audio to a temp file in the app cache dir.
    val tempFile = File(context.cacheDir, "whisper_b64async_${System.currentTimeMillis()}.$ext")
    try {
        // Decode and write failures are both reported as decode errors
        try {
            val audioBytes: ByteArray = Base64.decode(base64Data, Base64.DEFAULT)
            tempFile.outputStream().use { it.write(audioBytes) }
        } catch (e: Exception) {
            _emitTranscriptionError(jobId, "Base64 decode failed: ${e.message}")
            return
        }

        try {
            // Transcription errors go through the finally, which deletes the temp file, and are
            // then reported by the outer catch.
            val transcript = _transcribeFileWithProgress(tempFile.absolutePath, language, jobId)
            _emitTranscriptionComplete(jobId, transcript)
        } finally {
            // Clean up the temp file once transcription has run, even on error
            try {
                tempFile.delete()
            } catch (e: Exception) {
                // a failed cleanup is ignored
            }
        }
    } catch (e: Exception) {
        Log.e(TAG, "transcribeBase64Async: caught exception", e)
        _emitTranscriptionError(jobId, "Transcription failed: ${e.message}")
    }
}
