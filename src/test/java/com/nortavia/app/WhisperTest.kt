/*
 * Drives WhisperBridge's model download and transcription. Downloads come from a local server
 * started by serve and are checked against a SHA-256 digest before the model counts as installed.
 * Transcription takes base64 audio and a job id and answers through page callbacks, which the
 * tests read back from the recorded scripts.
 */
package com.nortavia.app

import android.util.Base64
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WhisperTest : AppTest() {
    private val whisper: WhisperBridge get() = bridge("WhisperBridge")
    private val modelDir get() = File(activity.filesDir, "models/whisper")

    /**
     * The digest is written as lowercase hex, two digits per byte.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A PCM WAV file: [seconds] of silence at [rate] Hz, [channels] channels, 16 bits. */
    private fun wav(seconds: Int, rate: Int, channels: Int): ByteArray {
        // The data size is seconds × rate × channels × 2 bytes. For 2 s at 16000 Hz mono that is
        // 64,000 bytes, plus the 44-byte header. The header holds format 1 (PCM), a byte rate of
        // rate × channels × 2 and a block size of channels × 2.
        val data = seconds * rate * channels * 2
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate)
            .putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(data).array()
    }

    /** The string arguments of the last call to the page function [call]. */
    private fun stringArgs(call: String): List<Any> {
        // The first JSON value after the opening parenthesis is read, next() skips the comma, and
        // the second value follows.
        val tokener = JSONTokener(awaitScript("$call(").substringAfter("$call("))
        return listOf(tokener.nextValue(), tokener.next().let { tokener.nextValue() })
    }

    @Test
    fun downloadInstallsAVerifiedModel() {
        // 1.5 million bytes in a repeating pattern, so a truncated or altered download would not
        // match the digest.
        val model = ByteArray(1_500_000) { it.toByte() }
        val url = serve { it.reply(200, model) }
        val options = JSONObject().put("modelId", "base.en").put("url", "$url/ggml-base.en.bin")
            .put("sha256", sha256(model).uppercase()).put("filename", "ggml-base.en.bin").put("expectedMB", 1.5)
        assertEquals("started", JSONObject(whisper.downloadModel(options.toString())).getString("status"))
        val result = awaitCall("window.onWhisperModelDownload")
        assertTrue(result.getBoolean("success"))
        assertEquals(model.size.toLong(), File(modelDir, "ggml-base.en.bin").length())
        assertEquals(sha256(model) + "\n", File(modelDir, "ggml-base.en.bin.sha256").readText())
        assertTrue(scripts.any { it.contains("window.onWhisperDownloadProgress(") })
        assertTrue(JSONObject(whisper.getStatus()).getBoolean("modelInstalled"))
    }

    @Test
    fun downloadWithAnotherHashInstallsNothing() {
        // The served body does not match the given digest, so the download must fail the integrity
        // check.
        val url = serve { it.reply(200, "not the model".toByteArray()) }
        val options = JSONObject().put("modelId", "base.en").put("url", "$url/m.bin").put("sha256", sha256("model".toByteArray()))
            .put("filename", "m.bin")
        whisper.downloadModel(options.toString())
        val result = awaitCall("window.onWhisperModelDownload")
        assertTrue(result.getBoolean("integrityFailure"))
        assertFalse(File(modelDir, "m.bin").exists())
        // Neither the final file nor its .partial download file is left behind.
        assertFalse(File(modelDir, "m.bin.partial").exists())
        assertFalse(JSONObject(whisper.getStatus()).getBoolean("modelInstalled"))
        // A request with an empty sha256 is refused before any download starts.
        assertEquals("sha256 is required", JSONObject(whisper.downloadModel("""{"modelId":"a","url":"$url","sha256":""}""")).getString("error"))
    }

    @Test
    fun transcribesWithProgress() {
        modelDir.mkdirs()
        // A file at the expected model path lets transcription go ahead.
        File(modelDir, "ggml-base.en.bin").writeText("model")
        assertTrue(JSONObject(whisper.getStatus()).getBoolean("nativeLoaded"))
        whisper.transcribeBase64("audio/wav", Base64.encodeToString(wav(2, 16000, 1), Base64.NO_WRAP), "job-1", "en")
        // The reply reports the duration, rate and channel count read from the WAV header.
        assertEquals(listOf("job-1", "[2.000 s of speech, 16000 Hz, 1 channel(s)]"), stringArgs("window.onWhisperTranscriptionComplete"))
        assertTrue(scripts.any { it.contains("window.onWhisperProgress(\"job-1\", 100)") })
        // The temp file is deleted on the worker thread after the page has been told.
        val end = System.currentTimeMillis() + 5_000
        // Polls for up to 5 s for the bridge's base64 temp files to disappear.
        fun tempFiles() = activity.cacheDir.listFiles()!!.filter { it.name.startsWith("whisper_b64async_") }
        while (tempFiles().isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(5)
        assertTrue(tempFiles().isEmpty())
    }

    @Test
    fun transcriptionErrors() {
        // With no model file present, the job fails with a message naming the missing model.
        whisper.transcribeBase64("audio/wav", Base64.encodeToString(wav(1, 8000, 2), Base64.NO_WRAP), "job-2", "en")
        assertEquals(listOf("job-2", "Transcription failed: No speech model installed"), stringArgs("window.onWhisperTranscriptionError"))
        // Clearing the scripts makes the next read return job-3's error, not job-2's.
        RecordingWebViewShadow.scripts.clear()
        // Text that is not valid base64 fails at decoding, before any transcription.
        whisper.transcribeBase64("audio/webm", "%%%not base64", "job-3", "en")
        val (job, message) = stringArgs("window.onWhisperTranscriptionError")
        assertEquals("job-3", job)
        assertTrue(message.toString().startsWith("Base64 decode failed"))
    }
}
