package com.nortavia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * AndroidShareBridge.kt — Share + Intents JavaScript Bridge
 *
 * Handles sharing exports and opening system apps (calendar, email, phone, SMS, maps).
 *
 * Features:
 * - Share files, text, and URIs via Share Sheet
 * - FileProvider integration (single authority: ${packageName}.fileprovider)
 * - Open system calendar, email, phone dialer, SMS, maps
 * - Graceful fallbacks with clipboard copy
 * - 24-hour cache cleanup
 */
class AndroidShareBridge(private val activity: MainActivity) {

    companion object {
        private const val TAG = "NortaVia.Share"
        private const val SHARE_CACHE_DIR = "shared"
        /**
         * 100 * 1024 * 1024 = 104,857,600 bytes.
         */
        private const val MAX_CACHE_SIZE_BYTES = 100 * 1024 * 1024L // 100MB total
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms.
         */
        private const val MAX_FILE_AGE_MS = 24 * 60 * 60 * 1000L     // 24 hours

                                                                            /**
                                                                             * Each run* function holds the UI-thread body of the
                                                                             * matching bridge method and gets the bridge as
                                                                             * self. onShareComplete fires once the chooser is
                                                                             * launched, not when the user actually finishes
                                                                             * sharing.
                                                                             */
                                                                            @JvmStatic private fun runShareBase64File(title: String?, self: AndroidShareBridge, f: File, safeMime: String, uri: Uri) { try {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
          type = safeMime
          putExtra(Intent.EXTRA_STREAM, uri)
          if (title != null) putExtra(Intent.EXTRA_SUBJECT, title)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A null title falls back to "Share" for the chooser heading.
        val chooser = Intent.createChooser(shareIntent, title ?: "Share")
        self.activity.startActivity(chooser)
        Log.i(TAG, "[shareBase64File] Share Sheet launched for ${f.name}")
        self.notifyJavaScript("window.onShareComplete && window.onShareComplete('base64')")
      } catch (e: Exception) {
        Log.e(TAG, "[shareBase64File] Failed to launch chooser", e)
        self.notifyShareError("SHARE_BASE64_FAILED", "Failed to share: ${e.message}")
      } }
    @JvmStatic private fun runShareContentUri(uriString: String, title: String?, self: AndroidShareBridge, mimeType: String) { try {
        val uri = Uri.parse(uriString)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
          type = mimeType
          putExtra(Intent.EXTRA_STREAM, uri)
          if (title != null) putExtra(Intent.EXTRA_SUBJECT, title)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(shareIntent, title ?: "Share")
        self.activity.startActivity(chooser)
        Log.i(TAG, "[shareContentUri] Share Sheet launched")
      } catch (e: Exception) {
        Log.e(TAG, "[shareContentUri] Failed", e)
        self.notifyShareError("SHARE_URI_FAILED", "Failed to share: ${e.message}")
      } }
    @JvmStatic private fun runShareMultipleFiles(uris: ArrayList<Uri>, self: AndroidShareBridge, mimeType: String) { try {
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
          type = mimeType
          putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(shareIntent, "Share ${uris.size} files")
        self.activity.startActivity(chooser)
        Log.i(TAG, "[shareMultipleFiles] Shared ${uris.size} files")
        self.notifyJavaScript("window.onShareComplete && window.onShareComplete('multi')")
      } catch (e: Exception) {
        Log.e(TAG, "[shareMultipleFiles] Failed", e)
        self.notifyShareError("SHARE_MULTI_FAILED", "Failed to share files: ${e.message}")
      } }
    @JvmStatic private fun runDialIntent(self: AndroidShareBridge, phoneNumber: String) { try {
        val cleaned = self.sanitizePhoneNumber(phoneNumber)
        if (cleaned.isBlank()) {
          // The raw input is copied for invalid numbers and on failure, and the cleaned number
          // when no app is found.
          self.showToastAndCopy("Invalid phone number", phoneNumber)
          return
        }
        // ACTION_DIAL only pre-fills the dialer, and the user must still place the call.
        val dialIntent = Intent(Intent.ACTION_DIAL).apply {
          data = Uri.parse("tel:$cleaned")
        }
        if (dialIntent.resolveActivity(self.activity.packageManager) != null) {
          self.activity.startActivity(dialIntent)
          Log.i(TAG, "[launchDialIntent] Dialer launched: $cleaned")
        } else {
          self.showToastAndCopy("No phone app installed", cleaned)
        }
      } catch (e: Exception) {
        Log.e(TAG, "[launchDialIntent] Failed", e)
        self.showToastAndCopy("Failed to open dialer", phoneNumber)
      } }
    @JvmStatic private fun runSmsIntent(self: AndroidShareBridge, phoneNumber: String, message: String?) { try {
        val cleaned = self.sanitizePhoneNumber(phoneNumber)
        if (cleaned.isBlank()) {
          self.showToastAndCopy("Invalid phone number", phoneNumber)
          return
        }
        val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
          data = Uri.parse("smsto:$cleaned")
          // "sms_body" is the extra that messaging apps read for pre-filled text.
          if (message != null) putExtra("sms_body", message)
        }
        if (smsIntent.resolveActivity(self.activity.packageManager) != null) {
          self.activity.startActivity(smsIntent)
          Log.i(TAG, "[launchSmsIntent] SMS app launched: $cleaned")
        } else {
          self.showToastAndCopy("No messaging app installed", cleaned)
        }
      } catch (e: Exception) {
        Log.e(TAG, "[launchSmsIntent] Failed", e)
        self.showToastAndCopy("Failed to open messaging app", phoneNumber)
      } }
    @JvmStatic private fun runShareText(self: AndroidShareBridge, mimeType: String, text: String, subject: String?) { try {
        val intent = Intent(Intent.ACTION_SEND).apply {
          // Any MIME type other than text/html is sent as text/plain.
          type = if (mimeType == "text/html") "text/html" else "text/plain"
          putExtra(Intent.EXTRA_TEXT, text)

          // For HTML content, also set HTML_TEXT extra for apps that support it
          if (mimeType == "text/html") {
            putExtra(Intent.EXTRA_HTML_TEXT, text)
          }

          // Subject is optional
          if (subject != null && !subject.isBlank()) {
            putExtra(Intent.EXTRA_SUBJECT, subject)
          }
        }

        // Launch Share Sheet
        val chooser = Intent.createChooser(intent, "Share via")
        self.activity.startActivity(chooser)

        Log.i(TAG, "[shareText] Share Sheet launched successfully")
        self.notifyJavaScript("window.onShareComplete && window.onShareComplete('text')")

      } catch (e: Exception) {
        Log.e(TAG, "[shareText] Failed to launch Share Sheet", e)
        self.notifyShareError("SHARE_TEXT_FAILED", "Failed to share: ${e.message}")
      } }
    @JvmStatic private fun runCalendarIntent(eventJson: String, self: AndroidShareBridge) { try {
        val json = JSONObject(eventJson)
        val intent = Intent(Intent.ACTION_INSERT).apply {
          data = CalendarContract.Events.CONTENT_URI
          putExtra(CalendarContract.Events.TITLE, json.optString("title", "Untitled Event"))
          // optLong falls back when the key is missing or not numeric. The begin time defaults to
          // now.
          putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, json.optLong("beginTime", System.currentTimeMillis()))
          // The default end is now plus 3,600,000 ms (1h), even when beginTime was supplied.
          // Example: a beginTime tomorrow with no endTime gives an end earlier than the begin.
          putExtra(CalendarContract.EXTRA_EVENT_END_TIME, json.optLong("endTime", System.currentTimeMillis() + 3600_000))

          if (json.has("location")) putExtra(CalendarContract.Events.EVENT_LOCATION, json.getString("location"))
          if (json.has("description")) putExtra(CalendarContract.Events.DESCRIPTION, json.getString("description"))
          // The all-day extra is only set when true, so false leaves the calendar app's default in
          // place.
          if (json.optBoolean("allDay", false)) putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
          if (json.has("rrule")) putExtra(CalendarContract.Events.RRULE, json.getString("rrule"))
        }

        if (intent.resolveActivity(self.activity.packageManager) != null) {
          self.activity.startActivity(intent)
          Log.i(TAG, "[launchCalendarIntent] Calendar app launched")
        } else {
          Toast.makeText(
            self.activity,
            "No calendar app found. Try sharing as .ics file instead.",
            Toast.LENGTH_LONG
          ).show()
          // The web page is told to offer its own fallback, such as an .ics file, after the toast.
          self.notifyJavaScript("window.onCalendarFallback && window.onCalendarFallback()")
        }
      } catch (e: Exception) {
        Log.e(TAG, "[launchCalendarIntent] Failed", e)
        self.notifyShareError("CALENDAR_FAILED", "Failed to open calendar: ${e.message}")
      } }
    @JvmStatic private fun runMapIntent(address: String, self: AndroidShareBridge) { try {
        // "geo:0,0?q=" asks the map app to search for the query instead of centring on 0,0.
        // Uri.encode escapes spaces and commas, so "1 Main St" becomes "1%20Main%20St".
        val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(address)}")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri).apply {
          setPackage("com.google.android.apps.maps")
        }
        if (mapIntent.resolveActivity(self.activity.packageManager) != null) {
          self.activity.startActivity(mapIntent)
          Log.i(TAG, "[launchMapIntent] Google Maps launched")
          return
        }
        // Fallback to generic geo (any map app)
        mapIntent.setPackage(null)
        if (mapIntent.resolveActivity(self.activity.packageManager) != null) {
          self.activity.startActivity(mapIntent)
          Log.i(TAG, "[launchMapIntent] Maps app launched (fallback)")
        } else {
          self.showToastAndCopy("No maps app installed. Address copied to clipboard", address)
        }
      } catch (e: Exception) {
        Log.e(TAG, "[launchMapIntent] Failed", e)
        self.showToastAndCopy("Failed to open maps", address)
      } }
    @JvmStatic private fun runUrlIntent(url: String, self: AndroidShareBridge) { try {
        val finalUrl = if (!url.contains("://")) "https://$url" else url
        val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(finalUrl) }
        if (intent.resolveActivity(self.activity.packageManager) != null) {
          self.activity.startActivity(intent)
          Log.i(TAG, "[launchUrlIntent] Browser launched: $finalUrl")
        } else {
          self.showToastAndCopy("No browser installed. URL copied to clipboard", finalUrl)
        }
      } catch (e: Exception) {
        Log.e(TAG, "[launchUrlIntent] Failed", e)
        self.showToastAndCopy("Failed to open URL", url)
      } }
    @JvmStatic private fun runNotifyJavaScript(self: AndroidShareBridge, script: String) { try {
        // When webView is null, the script is silently dropped.
        self.activity.webView?.evaluateJavascript(script, null)
      } catch (e: Exception) {
        // The script is cut to 100 characters to keep log lines short.
        Log.w(TAG, "[notifyJavaScript] Failed to execute: ${script.take(100)}", e)
      } }
  }

  /**
   * Enforce total cache size limit (delete oldest files first).
   * Ensures cache doesn't grow unbounded.
   */
  private fun enforceCacheSizeLimit() {
    val cacheDir = File(activity.cacheDir, SHARE_CACHE_DIR)
    // listFiles returns null when the directory is missing or unreadable, and then there is
    // nothing to trim.
    val files = cacheDir.listFiles()?.toMutableList() ?: return

    // Calculate total size
    val totalSize = files.sumOf { it.length() }

    // A total of exactly 100MB is left untouched. Only a total strictly above the limit triggers
    // deletion.
    if (totalSize <= MAX_CACHE_SIZE_BYTES) return

    // Sort by age (oldest first) and delete until under limit
    files.sortBy { it.lastModified() }

    var currentSize = totalSize
    // Oldest files are deleted first, and the loop stops once the running total is at or under the
    // limit. Example: 120MB with files of 30MB, 50MB and 40MB from oldest to newest deletes only
    // the 30MB file, leaving 90MB.
    for (file in files) {
      if (currentSize <= MAX_CACHE_SIZE_BYTES) break

      val fileSize = file.length()
      // A file that fails to delete keeps its size in the total, so the loop moves on to the next
      // oldest.
      if (file.delete()) {
        currentSize -= fileSize
        Log.d(TAG, "[enforceCacheSizeLimit] Deleted ${file.name} (${fileSize / 1024}KB)")
      }
    }
  }

  /**
   * FileProvider URIs resolve only when this matches the authority of a provider declared for the
   * app.
   */
  private fun getFileProviderAuthority(): String {
    return "${activity.packageName}.fileprovider"
  }

  /**
   * Notify JavaScript via WebView callback (safe execution on UI thread).
   * All callbacks execute on main thread to ensure WebView thread-safety.
   */
  private fun notifyJavaScript(script: String) {
    try {
      // Methods marked JavascriptInterface are called on a WebView background thread, not the main
      // thread. WebView calls are therefore posted here. When this is already on the UI thread,
      // runOnUiThread runs the block at once.
      activity.runOnUiThread { runNotifyJavaScript(this, script) }
    } catch (e: Exception) {
      Log.w(TAG, "[notifyJavaScript] runOnUiThread failed", e)
    }
  }

  /**
   * Notify JavaScript of error with explanation (user-visible fallback).
   */
  private fun notifyShareError(errorCode: String, errorMessage: String) {
    Log.e(TAG, "[ShareError] $errorCode: $errorMessage")
    // Backslashes are escaped first. Doing it later would double the backslashes added for quotes
    // and newlines. Example: it's becomes it\'s, and a line break becomes \n, so the message stays
    // inside one single-quoted JavaScript literal. errorCode is not escaped, and every shown
    // caller passes a fixed literal.
    val safeMessage = errorMessage.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
    notifyJavaScript("window.onShareError && window.onShareError('$errorCode', '$safeMessage')")
  }

  /**
   * Clean up old share cache files (> 24 hours).
   */
  @android.webkit.JavascriptInterface
  fun cleanupShareCache() {
    try {
      val cacheDir = File(activity.cacheDir, SHARE_CACHE_DIR)
      if (!cacheDir.exists()) return

      val now = System.currentTimeMillis()
      val files = cacheDir.listFiles() ?: return

      var deletedCount = 0
      var deletedSize = 0L

      for (file in files) {
        val fileAge = now - file.lastModified()
        // Age is measured from lastModified, and only files strictly older than 24h are removed.
        if (fileAge > MAX_FILE_AGE_MS) {
          val fileSize = file.length()
          if (file.delete()) {
            deletedCount++
            deletedSize += fileSize
          }
        }
      }

      if (deletedCount > 0) {
        Log.i(TAG, "[cleanupShareCache] Deleted $deletedCount files (${deletedSize / 1024}KB), age > 24h")
      }

      // Also enforce total cache size limit
      enforceCacheSizeLimit()
    } catch (e: Exception) {
      Log.e(TAG, "[cleanupShareCache] Error during cleanup", e)
    }
  }

  /**
   * Export diagnostics info for debugging share issues.
   */
  @android.webkit.JavascriptInterface
  fun getDiagnostics(): String {
    return try {
      val cacheDir = File(activity.cacheDir, SHARE_CACHE_DIR)
      val cacheFiles = cacheDir.listFiles()?.size ?: 0
      val totalCacheSize = cacheDir.listFiles()?.sumOf { it.length() } ?: 0L

      JSONObject().apply {
        put("available", true)
        put("authority", getFileProviderAuthority())
        put("cacheDir", cacheDir.absolutePath)
        put("cacheFiles", cacheFiles)
        put("cacheSizeBytes", totalCacheSize)
        // The value is a string built with the default locale, so the decimal separator may be a
        // comma.
        put("cacheSizeMB", "%.2f".format(totalCacheSize / (1024.0 * 1024.0)))
        // Integer division gives whole megabytes, here 100.
        put("maxCacheMB", MAX_CACHE_SIZE_BYTES / (1024 * 1024))
        put("androidVersion", Build.VERSION.SDK_INT)
      }.toString()
    } catch (e: Exception) {
      Log.e(TAG, "[getDiagnostics] Failed", e)
      """{"available":true,"error":"${e.message}"}"""
    }
  }

  // ─────────────────────────────────────────────────────────────────────────
  // FEATURE DETECTION
  // ─────────────────────────────────────────────────────────────────────────

  @android.webkit.JavascriptInterface
  fun isAvailable(): String = "true"

  // ─────────────────────────────────────────────────────────────────────────
  // FILE CREATION FOR SHARING
  // ─────────────────────────────────────────────────────────────────────────

  /**
   * Sanitize filename to remove unsafe characters.
   */
  private fun sanitizeFilename(name: String): String {
    // Characters other than letters, digits, dot, underscore, hyphen and space become "_". The
    // name is then trimmed and capped at 120 chars. Example: "Trip/Plan?.pdf" becomes
    // "Trip_Plan_.pdf". Only an empty or all-space name falls back to "share.bin".
    val safe = name.replace(Regex("[^A-Za-z0-9._\\- ]"), "_").trim()
    return if (safe.isEmpty()) "share.bin" else safe.take(120)
  }

  /**
   * Create a temporary file in app cache and return FileProvider URI.
   *
   * @param filename Desired filename (will be sanitized)
   * @param content File content (UTF-8 string)
   * @param mimeType MIME type for the file
   * @return Content URI string (content://...) or empty string on failure
   */
  @android.webkit.JavascriptInterface
  fun createShareFile(filename: String, content: String, mimeType: String): String {
    Log.i(TAG, "[createShareFile] filename=$filename, mimeType=$mimeType, contentLength=${content.length}")

    return try {
      val cacheDir = File(activity.cacheDir, SHARE_CACHE_DIR)
      if (!cacheDir.exists()) {
        // The mkdirs result is ignored. If the directory can't be made, the write below throws
        // instead.
        cacheDir.mkdirs()
      }

      // Sanitize filename
      val safeName = filename.replace(Regex("[^a-zA-Z0-9._-]"), "_")
      val file = File(cacheDir, safeName)

      // Write content to file
      file.writeText(content)

      // Get FileProvider URI
      val uri = FileProvider.getUriForFile(
        activity,
        getFileProviderAuthority(),
        file
      )

      Log.i(TAG, "[createShareFile] Created: ${file.absolutePath} -> $uri")
      uri.toString()

    } catch (e: Exception) {
      Log.e(TAG, "[createShareFile] Failed", e)
      notifyShareError("CREATE_FILE_FAILED", "Failed to create share file: ${e.message}")
      ""
    }
  }

  /**
   * Create file from base64 data.
   *
   * @param filename Desired filename
   * @param base64Data Base64-encoded binary data
   * @param mimeType MIME type
   * @return Content URI string or empty string on failure
   */
  @android.webkit.JavascriptInterface
  fun createShareFileFromBase64(filename: String, base64Data: String, mimeType: String): String {
    Log.i(TAG, "[createShareFileFromBase64] filename=$filename, mimeType=$mimeType")

    return try {
      val cacheDir = File(activity.cacheDir, SHARE_CACHE_DIR)
      if (!cacheDir.exists()) {
        cacheDir.mkdirs()
      }

      val safeName = filename.replace(Regex("[^a-zA-Z0-9._-]"), "_")
      val file = File(cacheDir, safeName)

      // Decode and write binary data
      val data = if (base64Data.contains(",")) {
        base64Data.substringAfter(",")
      } else {
        base64Data
      }

      // DEFAULT tolerates line breaks in the input. Invalid input throws IllegalArgumentException,
      // which is caught below as CREATE_FILE_FAILED.
      val bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT)
      file.outputStream().use { it.write(bytes) }

      val uri = FileProvider.getUriForFile(
        activity,
        getFileProviderAuthority(),
        file
      )

      Log.i(TAG, "[createShareFileFromBase64] Created: ${file.absolutePath} (${bytes.size} bytes)")
      uri.toString()

    } catch (e: Exception) {
      Log.e(TAG, "[createShareFileFromBase64] Failed", e)
      notifyShareError("CREATE_FILE_FAILED", "Failed to create binary share file: ${e.message}")
      ""
    }
  }

  // ─────────────────────────────────────────────────────────────────────────
  // SHARE OPERATIONS
  // ─────────────────────────────────────────────────────────────────────────

  /**
   * Share file via Android Share Sheet.
   *
   * @param filePath Absolute file path
   * @param mimeType MIME type (e.g., "application/pdf")
   * @param title Share sheet title (optional)
   */
  @android.webkit.JavascriptInterface
  fun shareFile(filePath: String, mimeType: String, title: String?) {
    Log.i(TAG, "[shareFile] path=$filePath, mimeType=$mimeType, title=$title")

    try {
      val file = File(filePath)
      if (!file.exists()) {
        Log.e(TAG, "[shareFile] File not found: $filePath")
        notifyShareError("FILE_NOT_FOUND", "File not found: ${file.name}")
        return
      }

      // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
      // configured paths or the authority has no matching provider. That lands in the outer catch.
      val uri = FileProvider.getUriForFile(
        activity,
        getFileProviderAuthority(),
        file
      )

      // The lambda runs after this method returns, so the outer catch never sees chooser failures.
      // They are reported separately as SHARE_FILE_FAILED. FileProvider failures are reported as
      // FILE_PROVIDER_ERROR.
      activity.runOnUiThread {
        try {
          val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            if (title != null) {
              putExtra(Intent.EXTRA_SUBJECT, title)
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          }

          val chooser = Intent.createChooser(intent, title ?: "Share file")
          activity.startActivity(chooser)

          Log.i(TAG, "[shareFile] Share Sheet launched for file: ${file.name}")
          notifyJavaScript("window.onShareComplete && window.onShareComplete('file')")

        } catch (e: Exception) {
          Log.e(TAG, "[shareFile] Failed to launch Share Sheet", e)
          notifyShareError("SHARE_FILE_FAILED", "Failed to share file: ${e.message}")
        }
      }

    } catch (e: Exception) {
      Log.e(TAG, "[shareFile] FileProvider error", e)
      notifyShareError("FILE_PROVIDER_ERROR", "Failed to create share URI: ${e.message}")
    }
  }

  @android.webkit.JavascriptInterface
  fun shareFilePath(path: String?, mimeType: String?, title: String?) {
    if (path.isNullOrEmpty()) {
      notifyShareError("EMPTY_PATH", "Empty file path")
      return
    }
    // A null MIME type falls back to application/octet-stream. An empty path is rejected before
    // any File is built.
    shareFile(path, mimeType ?: "application/octet-stream", title)
  }

  /**
   * Materialize a base64 payload into the share cache and open the native Share Sheet.
  *
  * @param filename Display name (sanitized before use)
  * @param base64   Base64 payload (no data: prefix or with prefix, both OK)
  * @param mimeType MIME type (e.g. "application/pdf", "text/markdown; charset=utf-8")
  * @param title    Share-sheet title
  */
  @android.webkit.JavascriptInterface
  fun shareBase64File(base64: String?, filename: String?, mimeType: String?, title: String?) {
    // A null filename gets the default before sanitizing, so the default is sanitized too.
    val safeName = sanitizeFilename(filename ?: "nortavia-share.bin")
    // The MIME type is trimmed, so values with stray spaces still match receivers.
    val safeMime = (mimeType ?: "application/octet-stream").trim()
    Log.i(TAG, "[shareBase64File] filename=$filename, mimeType=$mimeType, base64.len=${base64?.length ?: 0}")

    if (base64.isNullOrEmpty()) {
      notifyShareError("EMPTY_BASE64", "Empty base64 payload")
      return
    }

    try {
      // Strip data: prefix if present
      val raw = if (base64.startsWith("data:") && base64.contains(",")) {
        base64.substringAfter(",")
      } else base64

      // The inner catch reports decode errors as BAD_BASE64 and returns, so bad input never
      // creates a cache file. Write and provider errors fall through to SHARE_BASE64_WRITE_FAILED.
      val bytes: ByteArray = try {
        android.util.Base64.decode(raw, android.util.Base64.DEFAULT)
      } catch (e: IllegalArgumentException) {
        notifyShareError("BAD_BASE64", "Invalid base64 data: ${e.message}")
        return
      }

      val cacheDir = File(activity.cacheDir, SHARE_CACHE_DIR)
      if (!cacheDir.exists()) cacheDir.mkdirs()

      // Timestamp prefix keeps repeated shares of the same name apart
      val cacheFile = File(cacheDir, "${System.currentTimeMillis()}-$safeName")
      cacheFile.outputStream().use { it.write(bytes) }

      val uri = FileProvider.getUriForFile(activity, getFileProviderAuthority(), cacheFile)

      activity.runOnUiThread { runShareBase64File(title, this, cacheFile, safeMime, uri) }

    } catch (e: Exception) {
      Log.e(TAG, "[shareBase64File] Failed to materialize cache file", e)
      notifyShareError("SHARE_BASE64_WRITE_FAILED", "Failed to write share data: ${e.message}")
    }
  }

  /**
   * Share text content.
   *
   * @param text Text content (plain or HTML)
   * @param mimeType MIME type (text/plain or text/html)
   * @param subject Subject line (optional)
   */
  @android.webkit.JavascriptInterface
  fun shareText(text: String, mimeType: String, subject: String?) {
    Log.i(TAG, "[shareText] mimeType=$mimeType, textLength=${text.length}, subject=$subject")

    activity.runOnUiThread { runShareText(this, mimeType, text, subject) }
  }

  /**
   * Share content URI.
   *
   * @param uriString Content URI string
   * @param mimeType MIME type
   * @param title Share sheet title
   */
  @android.webkit.JavascriptInterface
  fun shareContentUri(uriString: String, mimeType: String, title: String?) {
    Log.i(TAG, "[shareContentUri] uri=$uriString, mimeType=$mimeType")
    // The read grant is passed on only for a URI this app was itself granted, never for its own provider's
    val uri = Uri.parse(uriString)
    // The error callback fires here on the calling thread. The chooser itself is posted to the UI
    // thread.
    if (uri.authority == getFileProviderAuthority() ||
      activity.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      notifyShareError("URI_NOT_SHAREABLE", "This URI can't be shared")
      return
    }

    // The URI string is parsed again inside runShareContentUri, and that parsed value is what gets
    // shared.
    activity.runOnUiThread { runShareContentUri(uriString, title, this, mimeType) }
  }

  /**
   * Share multiple files.
   *
   * @param filePathsJson JSON array of file paths
   * @param mimeType MIME type (applied to all files)
   */
  @android.webkit.JavascriptInterface
  fun shareMultipleFiles(filePathsJson: String, mimeType: String) {
    Log.i(TAG, "[shareMultipleFiles] mimeType=$mimeType, pathsJson length=${filePathsJson.length}")

    try {
      val paths = JSONArray(filePathsJson)

      // Safety limit: max 10 files per share operation
      if (paths.length() > 10) {
        notifyShareError("TOO_MANY_FILES", "Maximum 10 files per share operation")
        return
      }

      val uris = ArrayList<Uri>()
      var totalSize = 0L
      for (i in 0 until paths.length()) {
        val file = File(paths.getString(i))
        if (file.exists()) {
          totalSize += file.length()
          // A path outside the provider's roots throws here and is reported as PARSE_ERROR, not as
          // a missing file.
          val uri = FileProvider.getUriForFile(activity, getFileProviderAuthority(), file)
          uris.add(uri)
        } else {
          Log.w(TAG, "[shareMultipleFiles] Skipping missing file: ${file.name}")
        }
      }

      // Safety check: total size limit 50MB
      if (totalSize > 50 * 1024 * 1024) {
        notifyShareError("FILES_TOO_LARGE", "Total size ${String.format("%.1f", totalSize / (1024.0 * 1024.0))}MB exceeds 50MB limit")
        return
      }

      if (uris.isEmpty()) {
        notifyShareError("NO_FILES", "No valid files to share")
        return
      }

      activity.runOnUiThread { runShareMultipleFiles(uris, this, mimeType) }

    } catch (e: Exception) {
      Log.e(TAG, "[shareMultipleFiles] Parse error", e)
      notifyShareError("PARSE_ERROR", "Invalid file paths JSON: ${e.message}")
    }
  }

  // ─────────────────────────────────────────────────────────────────────────
  // APP LAUNCHES (with fallbacks)
  // ─────────────────────────────────────────────────────────────────────────

  /**
   * Sanitize phone number (keep digits only, plus a leading '+').
   */
  private fun sanitizePhoneNumber(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isBlank()) return ""
    // A plus sign is kept only when it is the first non-space character. Everything else that
    // isn't a digit is dropped. Example: " +1 (555) 010-0199" becomes "+15550100199". A lone "+"
    // yields "", which callers treat as invalid.
    val hasPlus = trimmed.startsWith("+")
    val digits = trimmed.replace(Regex("[^0-9]"), "")
    if (digits.isBlank()) return ""
    return if (hasPlus) "+$digits" else digits
  }

  /**
   * Show toast and copy to clipboard (fallback for failed app launches).
   */
  private fun showToastAndCopy(message: String, textToCopy: String) {
    // Callers shown here run this on the UI thread, which Toast needs. If the clipboard step
    // fails, a shorter toast appears without the "Copied" line.
    try {
      val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      clipboard.setPrimaryClip(ClipData.newPlainText("NortaVia", textToCopy))
      Toast.makeText(activity, "$message\nCopied to clipboard", Toast.LENGTH_LONG).show()
      Log.i(TAG, "[showToastAndCopy] $message, copied: $textToCopy")
    } catch (e: Exception) {
      Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
      Log.e(TAG, "[showToastAndCopy] Clipboard copy failed", e)
    }
  }

  /**
   * Launch calendar event in calendar app.
   *
   * @param eventJson JSON object with event details
   */
  @android.webkit.JavascriptInterface
  fun launchCalendarIntent(eventJson: String) {
    Log.i(TAG, "[launchCalendarIntent] eventJson length=${eventJson.length}")

    activity.runOnUiThread { runCalendarIntent(eventJson, this) }
  }

  /**
   * Launch email composer with file attachments.
   *
   * @param email Email recipient (required)
   * @param subject Email subject (optional)
   * @param body Email body text (optional)
   * @param attachmentPathsJson JSON array of file paths to attach
   */
  @android.webkit.JavascriptInterface
  fun launchEmailWithAttachments(email: String, subject: String?, body: String?, attachmentPathsJson: String) {
    Log.i(TAG, "[launchEmailWithAttachments] to=$email, attachments=$attachmentPathsJson")

    activity.runOnUiThread {
      try {
        // Attachment paths are parsed on the UI thread. Paths that don't exist are skipped
        // silently.
        val paths = JSONArray(attachmentPathsJson)
        val uris = ArrayList<Uri>()

        // Build list of content URIs for attachments
        for (i in 0 until paths.length()) {
          val file = File(paths.getString(i))
          if (file.exists()) {
            val uri = FileProvider.getUriForFile(activity, getFileProviderAuthority(), file)
            uris.add(uri)
          }
        }

        if (uris.isEmpty()) {
          // No valid attachments, fallback to plain mailto
          launchEmailIntent(email, subject, body, null)
          return@runOnUiThread
        }

        // Create send intent carrying the attachments
        val intent = if (uris.size == 1) {
          // Single attachment: use ACTION_SEND
          Intent(Intent.ACTION_SEND).apply {
            // message/rfc822 narrows the chooser to apps that accept email messages.
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            putExtra(Intent.EXTRA_STREAM, uris[0])
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          }
        } else {
          // Multiple attachments: use ACTION_SEND_MULTIPLE
          Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          }
        }

        // Subject and body are added after the branch so both the single and multiple attachment
        // intents get them.
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body)

        // There is no resolveActivity check here. The chooser shows its own empty state when
        // nothing matches.
        val chooser = Intent.createChooser(intent, "Send email")
        activity.startActivity(chooser)

        Log.i(TAG, "[launchEmailWithAttachments] Email launched with ${uris.size} attachments")

      } catch (e: Exception) {
        Log.e(TAG, "[launchEmailWithAttachments] Failed", e)
        notifyShareError("EMAIL_ATTACH_FAILED", "Failed to send email: ${e.message}")
      }
    }
  }

  /**
   * Launch email composer (mailto: Intent) with optional CC recipients.
   *
   * @param email Email recipient (required)
   * @param subject Email subject (optional)
   * @param body Email body text (optional)
   * @param ccJson JSON array of CC email addresses (optional)
   */
  @android.webkit.JavascriptInterface
  fun launchEmailIntent(email: String, subject: String?, body: String?, ccJson: String?) {
    Log.i(TAG, "[launchEmailIntent] to=$email, subject=$subject")

    activity.runOnUiThread {
      try {
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
          data = Uri.parse("mailto:$email")
          if (subject != null) putExtra(Intent.EXTRA_SUBJECT, subject)
          if (body != null) putExtra(Intent.EXTRA_TEXT, body)
          // Add CC recipients if provided
          if (ccJson != null) {
            // A CC list that isn't valid JSON is logged and ignored, and the email still opens
            // without CC.
            try {
              val ccArray = JSONArray(ccJson)
              // getString turns non-string array elements into their string form.
              val ccEmails = Array(ccArray.length()) { i -> ccArray.getString(i) }
              putExtra(Intent.EXTRA_CC, ccEmails)
            } catch (e: Exception) {
              Log.w(TAG, "[launchEmailIntent] Failed to parse CC addresses: $ccJson")
            }
          }
        }

        // When no app resolves, the recipient address is copied to the clipboard instead.
        if (emailIntent.resolveActivity(activity.packageManager) != null) {
          activity.startActivity(emailIntent)
          Log.i(TAG, "[launchEmailIntent] Email app launched for: $email")
        } else {
          showToastAndCopy("No email app installed", email)
        }

      } catch (e: Exception) {
        Log.e(TAG, "[launchEmailIntent] Failed", e)
        showToastAndCopy("Failed to open email app", email)
      }
    }
  }

  /**
   * Launch phone dialer with number pre-filled (ACTION_DIAL, not ACTION_CALL).
   * User must manually confirm the call.
   *
   * @param phoneNumber Phone number to dial
   */
  @android.webkit.JavascriptInterface
  fun launchDialIntent(phoneNumber: String) {
    Log.i(TAG, "[launchDialIntent] number=$phoneNumber")

    activity.runOnUiThread { runDialIntent(this, phoneNumber) }
  }

  /**
   * Launch SMS app with number and optional pre-filled message.
   *
   * @param phoneNumber Phone number for SMS
   * @param message SMS body text (optional)
   */
  @android.webkit.JavascriptInterface
  fun launchSmsIntent(phoneNumber: String, message: String?) {
    Log.i(TAG, "[launchSmsIntent] number=$phoneNumber, hasMessage=${message != null}")

    activity.runOnUiThread { runSmsIntent(this, phoneNumber, message) }
  }

  /**
   * Launch Google Maps with address/coordinates, falling back to any maps app.
   *
   * @param address Address or "lat,lng" coordinate string
   */
  @android.webkit.JavascriptInterface
  fun launchMapIntent(address: String) {
    Log.i(TAG, "[launchMapIntent] address=$address")

    activity.runOnUiThread { runMapIntent(address, this) }
  }

  /**
   * Launch web browser with URL.
   *
   * @param url URL; https:// is prepended when no scheme is given
   */
  @android.webkit.JavascriptInterface
  fun launchUrlIntent(url: String) {
    Log.i(TAG, "[launchUrlIntent] url=$url")

    activity.runOnUiThread { runUrlIntent(url, this) }
  }

}
