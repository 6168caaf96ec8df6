/*
 * Keeps one append-only session log file per start under Documents/NortaVia/Logs on shared
 * external storage, and mirrors leveled messages to logcat. startLogging must run first: it names
 * the file from the current UTC time, stores it in logFile and writes a header, and until then
 * every write through writeToFile is silently skipped. log, appendLog and writeHeader all append
 * through the one synchronized writeToFile. One second after each start, a background thread
 * prunes older session files by age and count; manualPrune runs the same pruning on the caller's
 * thread.
 */
package com.nortavia.app

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class LogManager(private val context: Context) {
    /**
     * Stays null until startLogging succeeds; while null, writeToFile writes nothing.
     */
    private var logFile: File? = null
    /**
     * Empty until startLogging sets it, so a header written before that point would show an empty
     * location.
     */
    var logFilePath: String = ""
        private set

    /**
     * Used both to build file names and to parse them back in parseLogFileDate, so this pattern
     * must stay in step with the regex there.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private val timestampFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {
        private const val TAG = "LogManager"
        private const val APP_DIR_NAME = "NortaVia"
        private const val LOG_DIR_NAME = "Logs"
        /**
         * Pruning keeps only files dated within this many days, at most MAX_LOG_FILES of them, and
         * always at least the newest one.
         */
        private const val MAX_AGE_DAYS = 14
        private const val MAX_LOG_FILES = 10
    }

    /**
     * Falls back to "Unknown" both when versionName is null and when the package lookup throws.
     */
    private fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    /**
     * Only builds the path; the directory may not exist yet, and the callers that write create it
     * with mkdirs.
     */
    private fun getLogDirectory(): File? {
        return try {
            val documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            File(documentsDir, "$APP_DIR_NAME/$LOG_DIR_NAME")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to get log directory", e)
            null
        }
    }

    /**
     * find matches anywhere in the name, and the captured stamp is read as UTC through dateFormat;
     * a missing match or a parse failure yields null, so the caller falls back to the file's
     * last-modified time.
     */
    private fun parseLogFileDate(filename: String): java.util.Date? {
        return try {
            val regex = Regex("""NortaVia_(\d{4}-\d{2}-\d{2}-\d{2}-\d{2}-\d{2})_UTC\.txt""")
            val match = regex.find(filename)
            match?.let { dateFormat.parse(it.groupValues[1]) }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Could not parse date from filename: $filename")
            null
        }
    }

    private fun pruneOldLogs() {
        try {
            val logDir = getLogDirectory() ?: return
            if (!logDir.exists()) {
                android.util.Log.d(TAG, "Log directory doesn't exist, nothing to prune")
                return
            }

            // The filter accepts only names of the form startLogging creates, so other files in
            // the folder are never counted or deleted; listFiles returning null is treated as an
            // empty folder.
            val allLogFiles = logDir.listFiles { file ->
                file.isFile && file.name.startsWith("NortaVia_") && file.name.endsWith("_UTC.txt")
            }?.toList() ?: emptyList()

            // Zero or one matching file means there is nothing to prune, since the newest file is
            // always kept.
            if (allLogFiles.size <= 1) {
                android.util.Log.d(TAG, "Only ${allLogFiles.size} log file(s), no pruning needed")
                return
            }

            // Prune by age first, then enforce max count.
            val currentTime = System.currentTimeMillis()
            // The trailing L makes the product Long: 14 * 86,400,000 = 1,209,600,000 ms.
            val cutoffDate = currentTime - (MAX_AGE_DAYS * 24 * 60 * 60 * 1000L) // 14 days ago in milliseconds

            // Pair each file with its date (from the filename, else last modified) and sort newest first.
            val filesWithDates = allLogFiles.map { file ->
                val logDate = parseLogFileDate(file.name)
                Pair(file, logDate ?: java.util.Date(file.lastModified()))
            }.sortedByDescending { it.second.time }

            // Keep the files younger than the cutoff, capped at MAX_LOG_FILES and never fewer than one.
            val keepByAge = filesWithDates.count { it.second.time >= cutoffDate }
            // Because the list is sorted newest first, the files within the cutoff come first.
            // Example: 15 files with 12 inside 14 days give min(10, 12) = 10, so the 5 oldest are
            // deleted; 3 files all older than 14 days give keepByAge 0, then max(1, 0) = 1, and 2
            // are deleted.
            val maxToKeep = maxOf(1, minOf(MAX_LOG_FILES, keepByAge))

            android.util.Log.i(TAG, "Found ${allLogFiles.size} log files, keeping $maxToKeep (14-day count: $keepByAge)")

            // Drop everything after the first maxToKeep entries.
            val filesToDelete = filesWithDates.drop(maxToKeep)

            if (filesToDelete.isEmpty()) {
                android.util.Log.d(TAG, "No old logs to prune")
                return
            }

            var deletedCount = 0
            // Each deletion is tried on its own, so one failure is logged and the rest still go
            // ahead.
            filesToDelete.forEach { (file, _) ->
                try {
                    if (file.delete()) {
                        deletedCount++
                        android.util.Log.d(TAG, "Deleted old log: ${file.name}")
                    } else {
                        android.util.Log.w(TAG, "Failed to delete: ${file.name}")
                    }
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Error deleting ${file.name}", e)
                }
            }

            android.util.Log.i(TAG, "Pruned $deletedCount old log file(s)")

        } catch (e: Exception) {
            android.util.Log.e(TAG, "Log pruning failed", e)
        }
    }

    /**
     * The file line carries a UTC time of day; any level other than the four named ones is still
     * written to the file and goes to logcat as verbose.
     */
    fun log(level: String, message: String) {
        val timestamp = timestampFormat.format(Date())
        val logLine = "[$timestamp] [$level] $message\n"
        writeToFile(logLine)
        // Also log to Android logcat
        when (level) {
            "DEBUG" -> android.util.Log.d(TAG, message)
            "INFO" -> android.util.Log.i(TAG, message)
            "WARN" -> android.util.Log.w(TAG, message)
            "ERROR" -> android.util.Log.e(TAG, message)
            else -> android.util.Log.v(TAG, message)
        }
    }

    /**
     * The result reflects only exceptions that escape writeToFile, which already catches its own
     * write errors and skips writing when no file is open.
     */
    fun appendLog(content: String): Boolean {
        return try {
            writeToFile(content)
            true
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to append to log", e)
            false
        }
    }

    /**
     * Counts matching files with the same filter before and after a synchronous prune and returns
     * the difference, which is 0 when the directory cannot be resolved.
     */
    fun manualPrune(): Int {
        val logDir = getLogDirectory() ?: return 0

        val beforeCount = logDir.listFiles { file ->
            file.isFile && file.name.startsWith("NortaVia_") && file.name.endsWith("_UTC.txt")
        }?.size ?: 0

        pruneOldLogs()

        val afterCount = logDir.listFiles { file ->
            file.isFile && file.name.startsWith("NortaVia_") && file.name.endsWith("_UTC.txt")
        }?.size ?: 0

        return beforeCount - afterCount
    }

    /**
     * Synchronized on this instance so appends from several threads do not interleave; each call
     * opens the file in append mode and closes it through use.
     */
    @Synchronized
    private fun writeToFile(content: String) {
        try {
            logFile?.let { file ->
                FileWriter(file, true).use { writer ->
                    writer.write(content)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to write to log file", e)
        }
    }

    private fun writeHeader() {
        val separator = "=".repeat(60)
        val version = getAppVersion()
        // Instant.toString gives an ISO-8601 UTC value ending in Z.
        val timestamp = Date().toInstant().toString() // ISO8601 format
        val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
        val osVersion = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

        val header = buildString {
            appendLine(separator)
            appendLine("NortaVia Continuous Log")
            appendLine("Version: $version")
            appendLine("Platform: android")
            appendLine("Started: $timestamp")
            appendLine("Device: $deviceModel")
            appendLine("Android: $osVersion")
            appendLine("Log Location: $logFilePath")
            appendLine(separator)
            appendLine()  // Extra blank line
        }
        writeToFile(header)
    }

    // MARK: - Start Logging

    fun startLogging(): Boolean {
        return try {
            val logDir = getLogDirectory()
            if (logDir == null) {
                android.util.Log.e(TAG, "Failed to get log directory")
                return false
            }

            // Create directory if needed
            if (!logDir.exists()) {
                logDir.mkdirs()
            }

            // Generate log file name with UTC time
            val timestamp = dateFormat.format(Date())
            // The name has one-second resolution, so two starts within the same second share one
            // file, and the second header is appended after the first.
            val logFilename = "NortaVia_${timestamp}_UTC.txt"

            logFile = File(logDir, logFilename)
            // Set before writeHeader runs, so the header's Log Location line shows the real path.
            logFilePath = logFile!!.absolutePath

            // Write header
            writeHeader()

            android.util.Log.i(TAG, "Logging started: $logFilePath")

            // Prune old logs in background (with 1 second delay), after logging has started
            Thread {
                try {
                    // The delay lets the new file and its header be written before pruning lists
                    // the folder; the new file is then the newest by name and is kept.
                    Thread.sleep(1000)
                    pruneOldLogs()
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Error in prune thread", e)
                }
            }.start()

            true
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to start logging", e)
            false
        }
    }

    /**
     * Overwrites any existing file of that name in the log folder; a name matching the
     * NortaVia_..._UTC.txt pattern makes the file subject to pruning.
     */
    fun writeLogFile(filename: String, content: String): Boolean {
        return try {
            val logDir = getLogDirectory() ?: return false

            if (!logDir.exists()) {
                logDir.mkdirs()
            }

            val file = File(logDir, filename)
            file.writeText(content)

            android.util.Log.d(TAG, "Wrote log file: ${file.absolutePath}")
            true
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to write log file: $filename", e)
            false
        }
    }
}
