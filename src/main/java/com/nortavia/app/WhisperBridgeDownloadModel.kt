package com.nortavia.app

import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

private const val TAG = "WhisperBridge"

/**
 * Verified download and install of a speech model.
 *
 *   - hashes the data as it streams and compares it against the expected
 *     SHA-256 before the model is promoted into place
 *   - writes to a .partial temp file and renames it on success, so a
 *     failed or mismatched download is never installed as the model
 *   - records the verified digest in a .sha256 sidecar
 */
internal fun WhisperBridge.downloadModelById(
  modelFile: File,
  url: String,
  sha256: String,
  filename: String,
  modelId: String,
  options: JSONObject,
) {
  // Data is written to this sibling .partial file and renamed only after its hash matches, so the
  // model path never holds unchecked bytes.
  val partial = File(modelFile.absolutePath + ".partial")
  var connection: HttpURLConnection? = null
  try {
    // Leftovers of an earlier interrupted download are removed so they cannot be appended to or
    // renamed.
    if (partial.exists()) partial.delete()

    connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 30_000
    connection.readTimeout    = 60_000
    connection.connect()

    // Non-2xx responses are reported before any file is written.
    if (connection.responseCode !in 200..299) {
      reportResult(JSONObject().put("success", false).put("error", "HTTP ${connection.responseCode}"))
      return
    }

    // Without a Content-Length header the size falls back to the caller's expectedMB, e.g. 75.0 MB
    // gives 78643200 bytes; 0 disables the percentage.
    val totalBytes = connection.contentLengthLong.takeIf { it > 0 }
      ?: (options.optDouble("expectedMB", 0.0) * 1_048_576L).toLong()

    val digest = MessageDigest.getInstance("SHA-256")
    var downloaded = 0L
    connection.inputStream.use { input ->
      partial.outputStream().use { output ->
        val buf = ByteArray(65536)
        while (true) {
          val n = input.read(buf)
          if (n == -1) break
          output.write(buf, 0, n)
          digest.update(buf, 0, n)
          downloaded += n
          // True for the first 64 KiB read after each MiB boundary, giving about one progress
          // report per MiB; reads shorter than the buffer can trigger a few extra.
          if (downloaded % (1024 * 1024) < 65536) {
            val pct = if (totalBytes > 0) (downloaded * 100 / totalBytes).toInt() else 0
            reportProgress(pct, "%.1f MB / %.1f MB".format(downloaded / 1_048_576.0, totalBytes / 1_048_576.0))
          }
        }
      }
    }
    connection.disconnect()

    val actualHex = digest.digest().joinToString("") { "%02x".format(it) }
    // The expected hash is compared ignoring case; the sidecar always stores lowercase.
    if (!actualHex.equals(sha256, ignoreCase = true)) {
      // Mismatched data is discarded and never moved to the model path.
      Log.e(TAG, "$filename: INTEGRITY MISMATCH expected ${sha256.take(16)}... got ${actualHex.take(16)}...")
      partial.delete()
      reportResult(
        JSONObject()
          .put("success", false)
          .put("integrityFailure", true)
          .put(
            "error",
            "Integrity verification failed for the speech model ($filename): the downloaded data did not match its published fingerprint and was discarded. A single retry is reasonable for a network glitch, but repeated failures indicate a compromised source or connection -- do not keep retrying."
          )
      )
      return
    }

    partial.renameTo(modelFile)
    try {
      // A failure to write the sidecar only logs a warning; the model stays installed and is still
      // reported as success.
      val integrityFile = File(modelFile.absolutePath + ".sha256")
      integrityFile.writeText(actualHex.lowercase(Locale.ROOT) + "\n")
    } catch (e: Exception) {
      Log.w(TAG, "could not record install digest: ${e.message}")
    }
    Log.i(TAG, "$modelId installed: ${modelFile.length()} bytes, sha256 verified")
    reportResult(JSONObject().apply {
      put("success", true)
      put("modelId", modelId)
      put("path", modelFile.absolutePath)
      put("sizeMB", modelFile.length() / 1_048_576.0)
    })
  } catch (e: Exception) {
    Log.e(TAG, "downloadModelById failed: ${e.message}", e)
    reportResult(JSONObject().put("success", false).put("error", e.message ?: "Download failed"))
  } finally {
    connection?.disconnect()
  }
}
