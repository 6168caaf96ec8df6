package com.nortavia.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import unnamed.LocalStorageRoot
import unnamed.SafFile

/**
 * Manages file storage using Android Storage Access Framework (SAF).
 *
 * SAF allows the app to access user-chosen folders (including external storage)
 * while respecting Android's storage permissions model.
 */
class AndroidStorageManager(private val context: Context) {

    companion object {
        private const val TAG = "StorageManager"
        private const val PREFS_NAME = "nortavia_storage_config"
        private const val KEY_SAF_TREE_URI = "saf_tree_uri"
        private const val KEY_STORAGE_CONFIGURED = "storage_configured"
        private const val KEY_USE_FALLBACK = "use_fallback_storage"
        private const val KEY_MIGRATION_COMPLETED = "migration_completed"

        // Required directories, relative to the storage root
        private val REQUIRED_DIRECTORIES = arrayOf(
            "Notebooks",
            "Media",
            "Exports",
            "Exports/PDF",
            "Templates",
            "Imports",
            "Backups",
            "Backups/Auto",
            "Backups/Manual",
            "Logs"
        )
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ========== Storage Root Management ==========

    /**
     * Get the SAF DocumentFile root for storage operations.
     * Returns null if storage not yet configured.
     */
    fun getStorageRoot(): SafFile? {
        // The fallback flag wins over any stored tree URI. A URI kept from earlier is ignored
        // while the flag is set.
        if (shouldUseFallback()) {
            // Return a fallback wrapper for local storage
            val fallbackDir = getFallbackStorageDir()
            return LocalStorageRoot(fallbackDir)
        }

        val uriString = prefs.getString(KEY_SAF_TREE_URI, null) ?: return null
        return try {
            val uri = Uri.parse(uriString)
            SafFile.fromTreeUri(context, uri)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get storage root: ${e.message}")
            null
        }
    }

    /**
     * Check if storage has been configured by the user.
     */
    fun isConfigured(): Boolean {
        // Both the flag and a live, writable tree are required. A revoked grant or a deleted
        // folder makes this false even though prefs still say configured. In fallback mode no URI
        // is stored, so this returns false.
        if (!prefs.getBoolean(KEY_STORAGE_CONFIGURED, false)) return false

        val uriString = prefs.getString(KEY_SAF_TREE_URI, null) ?: return false
        return try {
            val uri = Uri.parse(uriString)
            val doc = SafFile.fromTreeUri(context, uri)
            doc.exists() && doc.canWrite()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to verify SAF configuration: ${e.message}")
            false
        }
    }

    /**
     * Check if using fallback local storage.
     */
    fun shouldUseFallback(): Boolean {
        return prefs.getBoolean(KEY_USE_FALLBACK, false)
    }

    // ========== Directory Setup ==========

    /**
     * Create the intent to launch Android's folder picker.
     * The result will be handled by the calling Activity.
     */
    fun createStorageSetupIntent(): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            // EXTRA_INITIAL_URI only exists from API 26 on, so older versions open the picker at
            // its default location. The folder is created first so that the hint points at
            // something that exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Suggest starting location: External/Documents/NortaVia
                ensureNortaViaDirectoryExists()

                putExtra(
                    DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments%2FNortaVia")
                )
            }
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            )
        }
        return intent
    }

    /**
     * Handle the result from the folder picker.
     *
     * @param treeUri The URI returned by the folder picker, or null if canceled
     * @return true if setup succeeded
     */
    fun handleStorageSetupResult(treeUri: Uri?): Boolean {
        // A cancelled picker still marks storage as configured, but with the fallback flag set.
        // After that, getStorageRoot serves the local directory and the picker is not offered
        // again until resetStorageConfig.
        if (treeUri == null) {
            // User canceled - use fallback
            Log.w(TAG, "User declined storage access, using fallback")
            prefs.edit()
                .putBoolean(KEY_USE_FALLBACK, true)
                .putBoolean(KEY_STORAGE_CONFIGURED, true)
                .apply()
            return false
        }

        try {
            // Take persistable permissions
            val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                           Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            // The permission is taken before the URI is saved. If it fails, the catch switches to
            // fallback, so the saved tree URI always had a persisted grant at the time it was
            // saved.
            context.contentResolver.takePersistableUriPermission(treeUri, takeFlags)

            // Save the URI
            prefs.edit()
                .putString(KEY_SAF_TREE_URI, treeUri.toString())
                .putBoolean(KEY_STORAGE_CONFIGURED, true)
                .putBoolean(KEY_USE_FALLBACK, false)
                .apply()

            // Create directory structure
            val root = SafFile.fromTreeUri(context, treeUri)
            createDirectoryStructure(root)

            Log.i(TAG, "SAF storage configured: $treeUri")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to configure SAF storage: ${e.message}", e)
            prefs.edit()
                .putBoolean(KEY_USE_FALLBACK, true)
                .putBoolean(KEY_STORAGE_CONFIGURED, true)
                .apply()
            return false
        }
    }

    /**
     * Create the required directory structure.
     */
    private fun createDirectoryStructure(root: SafFile) {
        for (dirName in REQUIRED_DIRECTORIES) {
            createDirectory(root, dirName)
        }
    }

    /**
     * Ensure the NortaVia directory exists in Documents.
     * Creates it if it doesn't exist.
     * This is called before showing the folder picker.
     */
    private fun ensureNortaViaDirectoryExists() {
        try {
            val nortaViaDir = File(
                android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOCUMENTS
                ),
                "NortaVia"
            )
            if (!nortaViaDir.exists()) {
                val created = nortaViaDir.mkdirs()
                Log.d(TAG, "[SAF] Created Documents/NortaVia directory: $created")
            }
        } catch (e: Exception) {
            Log.w(TAG, "[SAF] Could not ensure NortaVia directory: ${e.message}")
        }
    }

    // ========== File Operations ==========

    /**
     * Resolve a relative path to a SafFile, or null if not found.
     * Path components are separated by "/".
     */
    private fun resolveFile(relativePath: String): SafFile? {
        val root = getStorageRoot() ?: return null
        var current = root
        // Empty segments are dropped, so leading, trailing or doubled slashes resolve the same way
        // as clean paths. An empty path resolves to the root itself.
        for (part in relativePath.split("/").filter { it.isNotEmpty() }) {
            current = current.findFile(part) ?: return null
        }
        return current
    }

    /**
     * Diagnostic: true if the file name contains more than one dot.
     */
    private fun hasInteriorDot(fileName: String): Boolean {
        // A dot anywhere before the final extension's dot is the suspect pattern
        val lastDot = fileName.lastIndexOf('.')
        // A dot at index 0 only marks a hidden file, not an extension, so ".a.b" is checked on
        // ".a", which has no interior dot. For example, "x.tar.gz" gives true and "x.gz" gives
        // false.
        if (lastDot <= 0) return false
        return fileName.substring(0, lastDot).contains('.')
    }

    private fun logDotDiag(stage: String, relativePath: String, requestedName: String, mime: String?, actualName: String?) {
        if (!hasInteriorDot(requestedName)) return
        val match = if (actualName != null && actualName != requestedName) " MISMATCH(dots dropped?)" else ""
        Log.d(TAG, "[logDotDiag] stage=$stage relativePath='$relativePath' requestedName='$requestedName' mime='${mime ?: "(n/a)"}' safReturnedName='${actualName ?: "(null docFile)"}'$match")
    }

    /**
     * Resolve parent directory and filename from a relative path.
     * Parent directories are created as needed.
     * Returns null if the path is empty or a parent directory cannot be created.
     */
    private fun resolveParentAndName(relativePath: String): Pair<SafFile, String>? {
        val root = getStorageRoot() ?: return null
        val parts = relativePath.split("/").filter { it.isNotEmpty() }
        // A path made only of slashes has no file name, so the caller gets null rather than the
        // root.
        if (parts.isEmpty()) return null
        val fileName = parts.last()
        logDotDiag("resolveParentAndName", relativePath, fileName, null, fileName)
        var parent: SafFile = root
        val dirParts = parts.dropLast(1)
        if (dirParts.isNotEmpty()) {
            // Parent directories are created here as a side effect, even for callers such as
            // getFileUri that only look a file up.
            parent = createDirectory(root, dirParts.joinToString("/")) ?: return null
        }
        return Pair(parent, fileName)
    }

    /**
     * Get the filesystem absolute path for a SAF tree URI.
     * Uses DocumentsContract to extract the storage-relative path, then
     * maps it to a direct filesystem path.
     *
     * SAF tree URI format: content://...externalstorage.documents/tree/primary%3ANortaVia
     *   - DocumentId: "primary:NortaVia" (encoded as "primary%3ANortaVia" in URI)
     *   - Storage volume: "primary" = /storage/emulated/0/
     *   - Relative path: "NortaVia" (after colon)
     *
     * Result: /storage/emulated/0/NortaVia
     *
     * @return Filesystem path string, or null if not resolvable
     */
    fun getFilesystemPath(): String? {
        if (shouldUseFallback()) return getFallbackStorageDir().absolutePath

        val uriString = prefs.getString(KEY_SAF_TREE_URI, null) ?: return null
        return try {
            val treeUri = Uri.parse(uriString)
            val documentId = DocumentsContract.getTreeDocumentId(treeUri)
            // documentId format: "storage-volume-id:relative/path"
            // e.g., "primary:NortaVia" or "1234-5678:NortaVia"
            if (documentId != null && documentId.contains(":")) {
                // The document ID splits on every colon, so only the text between the first and
                // second colon is kept as the relative path. For example, "primary:NortaVia" gives
                // "/storage/emulated/0/NortaVia".
                val parts = documentId.split(":")
                val volumeId = parts[0]
                val relativePath = if (parts.size > 1) parts[1] else ""

                if (volumeId == "primary") {
                    val primaryPath = "/storage/emulated/0/$relativePath"
                    // A primary path that does not exist falls through to the generic
                    // "/storage/primary/..." guess instead of returning null.
                    if (File(primaryPath).exists()) return primaryPath
                }

                // SD card or other volume
                val volumePath = "/storage/$volumeId/$relativePath"
                if (File(volumePath).exists()) return volumePath
            }
            Log.w(TAG, "[getFilesystemPath] Could not resolve SAF URI to filesystem path: $uriString")
            null
        } catch (e: Exception) {
            Log.e(TAG, "[getFilesystemPath] Error: ${e.message}")
            null
        }
    }

    /**
     * Get the storage root for UI display: the fallback directory, the resolved
     * filesystem path, or else the raw SAF tree URI string.
     */
    fun getStorageRootPath(): String {
        if (shouldUseFallback()) return getFallbackStorageDir().absolutePath
        // Try to resolve to a filesystem path
        val fsPath = getFilesystemPath()
        if (fsPath != null) return fsPath
        // Fall back to the raw SAF URI string (for UI display)
        return prefs.getString(KEY_SAF_TREE_URI, null) ?: getFallbackStorageDir().absolutePath
    }

    /**
     * Write text to a file at a relative path.
     * Creates intermediate directories as needed.
     * Overwrites existing file content.
     */
    fun writeFile(relativePath: String, content: String): Boolean {
        return try {
            val storageRoot = getStorageRoot()
            if (storageRoot == null) {
                Log.e(TAG, "[writeFile] Storage root is null -- SAF not yet configured: $relativePath")
                return false
            }
            Log.d(TAG, "[writeFile] Storage root OK: ${storageRoot.getUri()}, writing: $relativePath")
            val (parent, fileName) = resolveParentAndName(relativePath) ?: run {
                Log.e(TAG, "[writeFile] resolveParentAndName returned null for: $relativePath (root.canWrite=${storageRoot.canWrite()})")
                return false
            }
            // Try findFile first, then iterate if needed
            val existing = parent.findFile(fileName)
            // findFile can return null for a name that listFiles still shows, so the exact-name
            // scan catches that case before createFile. Without it the old entry survives and the
            // new file may be renamed by the provider.
            if (existing == null) {
                // Fallback: iterate and match by exact name
                val iterFound = parent.listFiles().firstOrNull { it.getName() == fileName }
                if (iterFound != null) {
                    // Delete file found by iteration
                    Log.d(TAG, "[writeFile] Found file via iteration (findFile missed): $relativePath")
                    iterFound.delete()
                }
            } else {
                // Delete file found by findFile
                Log.d(TAG, "[writeFile] Deleting existing file before write: $relativePath")
                existing.delete()
            }
            // The provider may change the requested name when it creates the file, so
            // newFile.getName() can differ from fileName. logDotDiag logs that difference for
            // names with interior dots.
            val newFile = parent.createFile(getMimeType(fileName), fileName)
            if (newFile == null) {
                Log.e(TAG, "[writeFile] Failed to create: $relativePath")
                return false
            }
            logDotDiag("writeFile.createFile", relativePath, fileName, getMimeType(fileName), newFile.getName())
            // Mode "wt" truncates, so an existing document that was reused would not keep stale
            // trailing bytes. A null stream is treated as failure, and the created empty file is
            // left in place.
            context.contentResolver.openOutputStream(newFile.getUri(), "wt")?.use { out ->
                out.write(content.toByteArray(Charsets.UTF_8))
            } ?: run {
                Log.e(TAG, "[writeFile] Failed to open output stream: $relativePath")
                return false
            }
            Log.d(TAG, "[writeFile] Wrote ${content.length} chars to $relativePath")
            true
        } catch (e: Exception) {
            Log.e(TAG, "[writeFile] Error writing $relativePath: ${e.message}")
            false
        }
    }

    /**
     * Write binary data to a file at a relative path.
     * Creates intermediate directories as needed.
     * Overwrites existing file content.
     */
    fun writeFileBytes(relativePath: String, bytes: ByteArray): Boolean {
        return try {
            val (parent, fileName) = resolveParentAndName(relativePath) ?: return false

            // Try findFile first, then iterate if needed
            val existing = parent.findFile(fileName)
            if (existing == null) {
                val iterFound = parent.listFiles().find { it.getName() == fileName }
                if (iterFound != null) {
                    Log.d(TAG, "[writeFileBytes] Found file via iteration (findFile missed): $relativePath")
                    iterFound.delete()
                }
            } else {
                Log.d(TAG, "[writeFileBytes] Deleting existing file before write: $relativePath")
                existing.delete()
            }

            val mimeType = getMimeType(fileName)
            val newFile = parent.createFile(mimeType, fileName)
            if (newFile == null) {
                Log.e(TAG, "[writeFileBytes] Failed to create: $relativePath")
                return false
            }

            logDotDiag("writeFileBytes.createFile", relativePath, fileName, mimeType, newFile.getName())
            context.contentResolver.openOutputStream(newFile.getUri(), "wt")?.use { out ->
                out.write(bytes)
            } ?: run {
                Log.e(TAG, "[writeFileBytes] Failed to open output stream: $relativePath")
                return false
            }

            Log.d(TAG, "[writeFileBytes] Wrote ${bytes.size} bytes to $relativePath")
            true
        } catch (e: Exception) {
            Log.e(TAG, "[writeFileBytes] Error writing $relativePath: ${e.message}")
            false
        }
    }

    /**
     * Write file content from an InputStream using buffered streaming copy.
     * More memory-efficient than writeFileBytes for large files (e.g. video).
     * Uses a 64 KB buffer.
     */
    fun writeFileFromStream(relativePath: String, input: java.io.InputStream): Boolean {
        return try {
            val (parent, fileName) = resolveParentAndName(relativePath) ?: return false
            val existing = parent.findFile(fileName)
            if (existing == null) {
                val iterFound = parent.listFiles().find { it.getName() == fileName }
                if (iterFound != null) {
                    Log.d(TAG, "[writeFileFromStream] Found file via iteration (findFile missed): $relativePath")
                    iterFound.delete()
                }
            } else {
                Log.d(TAG, "[writeFileFromStream] Deleting existing file before write: $relativePath")
                existing.delete()
            }
            val mimeType = getMimeType(fileName)
            val newFile = parent.createFile(mimeType, fileName)
            if (newFile == null) {
                Log.e(TAG, "[writeFileFromStream] Failed to create: $relativePath")
                return false
            }
            // copyTo returns the byte count, so bytesWritten is the exact amount streamed. The
            // caller still owns input, and this method does not close it.
            val bytesWritten: Long = context.contentResolver.openOutputStream(newFile.getUri(), "wt")?.use { out ->
                input.copyTo(out, bufferSize = 65536)
            } ?: run {
                Log.e(TAG, "[writeFileFromStream] Failed to open output stream: $relativePath")
                return false
            }
            Log.d(TAG, "[writeFileFromStream] Streamed $bytesWritten bytes to $relativePath")
            true
        } catch (e: Exception) {
            Log.e(TAG, "[writeFileFromStream] Error writing $relativePath: ${e.message}")
            false
        }
    }

    /**
     * Compute SHA-256 hash of a file by streaming its contents in 8KB chunks.
     *
     * @param relativePath Relative path from storage root (e.g. "Notebooks/Personal/doc.nxl")
     * @return SHA-256 hash as lowercase hex string, or empty string if file not found or error
     */
    fun calculateFileHash(relativePath: String): String {
        return try {
            val file = resolveFile(relativePath)
            if (file == null) {
                Log.w(TAG, "[calculateFileHash] File not found: $relativePath")
                return ""
            }

            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(8192)
            var totalBytesRead = 0L

            // Use contentResolver for SAF URI streaming
            context.contentResolver.openInputStream(file.getUri())?.use { stream ->
                var bytesRead: Int
                // Each read result is passed to update with its length, so a short final chunk
                // does not hash the stale tail of the buffer.
                while (stream.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead
                }
            } ?: run {
                Log.e(TAG, "[calculateFileHash] Failed to open stream for: $relativePath")
                return ""
            }

            // Convert digest to lowercase hex string
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            Log.d(TAG, "[calculateFileHash] SAF: $relativePath ($totalBytesRead bytes) -> ${hash.take(16)}...")
            hash
        } catch (e: Exception) {
            Log.e(TAG, "[calculateFileHash] Error for $relativePath: ${e.message}")
            ""
        }
    }

    /**
     * Read file content as a UTF-8 string.
     * Returns empty string if file doesn't exist.
     * For binary file operations, use readFileAsBytes().
     */
    fun readFile(relativePath: String): String {
        return try {
            val file = resolveFile(relativePath)
            if (file == null) {
                Log.w(TAG, "[readFile] File not found: $relativePath")
                return ""
            }
            // Read the stream as UTF-8 text
            context.contentResolver.openInputStream(file.getUri())?.use { stream ->
                stream.bufferedReader(Charsets.UTF_8).readText()
            } ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "[readFile] Error reading $relativePath: ${e.message}")
            ""
        }
    }

    /**
     * Read file content as raw bytes.
     * Returns empty byte array if file doesn't exist.
     *
     * Use this instead of readFile() for binary file operations (.nxl, .nxlt,
     * images, videos, etc.).
     */
    fun readFileAsBytes(relativePath: String): ByteArray {
        return try {
            val file = resolveFile(relativePath)
            if (file == null) {
                Log.w(TAG, "[readFileAsBytes] File not found: $relativePath")
                return ByteArray(0)
            }
            context.contentResolver.openInputStream(file.getUri())?.use { stream ->
                stream.readBytes()
            } ?: ByteArray(0)
        } catch (e: Exception) {
            Log.e(TAG, "[readFileAsBytes] Error reading $relativePath: ${e.message}")
            ByteArray(0)
        }
    }

    /**
     * Check if a file exists.
     */
    fun fileExists(relativePath: String): Boolean {
        return try {
            val file = resolveFile(relativePath)
            file != null && file.exists()
        } catch (e: Exception) {
            Log.e(TAG, "[fileExists] Error checking $relativePath: ${e.message}")
            false
        }
    }

    /**
     * Delete a file.
     */
    fun deleteFile(relativePath: String): Boolean {
        return try {
            val file = resolveFile(relativePath)
            if (file == null) {
                Log.w(TAG, "[deleteFile] File not found: $relativePath")
                return false
            }
            val deleted = file.delete()
            Log.d(TAG, "[deleteFile] ${if (deleted) "Deleted" else "Failed to delete"}: $relativePath")
            deleted
        } catch (e: Exception) {
            Log.e(TAG, "[deleteFile] Error deleting $relativePath: ${e.message}")
            false
        }
    }

    /**
     * Create a directory at the given path relative to the SAF root.
     * Creates all intermediate directories if they don't exist (mkdir -p behavior).
     * No-op if the directory already exists.
     */
    fun createDirectoryPath(relativePath: String): Boolean {
        return try {
            val root = getStorageRoot() ?: return false
            val result = createDirectory(root, relativePath)
            result != null
        } catch (e: Exception) {
            Log.e(TAG, "[createDirectoryPath] Error creating $relativePath: ${e.message}")
            false
        }
    }

    /**
     * Resolve a relative path to its SafFile (does NOT create).
     * Returns null if file or directory does not exist.
     */
    fun resolveFilePath(relativePath: String): SafFile? {
        return resolveFile(relativePath)
    }

    /**
     * Get MIME type based on file extension.
     */
    private fun getMimeType(filename: String): String {
        // Use the last extension for names with multiple dots
        val ext = filename.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "md" -> "text/markdown"
            "txt", "log" -> "text/plain"
            "html", "htm" -> "text/html"
            "css" -> "text/css"
            "js" -> "application/javascript"
            "json" -> "application/json"
            "xml" -> "application/xml"
            "nxl", "nxlt", "nxs" -> "application/octet-stream"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "pdf" -> "application/pdf"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "m4a" -> "audio/mp4"
            "ogg" -> "audio/ogg"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            "avi" -> "video/x-msvideo"
            "webm" -> "video/webm"
            "csv" -> "text/csv"
            else -> "application/octet-stream"
        }
    }

    /**
     * Get the content URI for a file at a relative path.
     * Returns null if file doesn't exist.
     */
    fun getFileUri(relativePath: String): String? {
        return try {
            val (parent, fileName) = resolveParentAndName(relativePath) ?: return null
            // Try findFile first, then iterate if needed
            val file = parent.findFile(fileName)
                ?: parent.listFiles().find { it.getName() == fileName }
                ?: return null
            file.getUri().toString()
        } catch (e: Exception) {
            Log.e(TAG, "[getFileUri] Error resolving $relativePath: ${e.message}")
            null
        }
    }

    /**
     * Get the size of a file in bytes.
     * Returns -1 if file doesn't exist.
     */
    fun getFileSize(relativePath: String): Long {
        return try {
            // -1 is the only sentinel for not found or an error. A length of 0 means an existing
            // empty file.
            val file = resolveFile(relativePath) ?: return -1
            file.length()
        } catch (e: Exception) {
            Log.e(TAG, "[getFileSize] Error for $relativePath: ${e.message}")
            -1
        }
    }

    /**
     * Open an InputStream for a file at a relative path.
     * Returns null if file doesn't exist.
     */
    fun openInputStream(relativePath: String): InputStream? {
        return try {
            val file = resolveFile(relativePath)
            if (file == null) {
                Log.w(TAG, "[openInputStream] File not found: $relativePath")
                return null
            }
            // SAF files are read through the ContentResolver
            context.contentResolver.openInputStream(file.getUri())
        } catch (e: Exception) {
            Log.e(TAG, "[openInputStream] Error for $relativePath: ${e.message}")
            null
        }
    }

    // ========== Directory Operations ==========

    /**
     * Check if a directory exists at the given relative path.
     */
    fun directoryExists(relativePath: String): Boolean {
        return try {
            val file = resolveFile(relativePath)
            file != null && file.exists() && file.isDirectory()
        } catch (e: Exception) {
            Log.e(TAG, "[directoryExists] Error checking $relativePath: ${e.message}")
            false
        }
    }

    /**
     * Create a directory path below the given root.
     * Creates all intermediate directories if they don't exist (mkdir -p behavior).
     *
     * @param root Directory to start from
     * @param path Relative path below root (e.g., "Notebooks/Work/Research")
     * @return The innermost directory, or null if a directory could not be created
     */
    fun createDirectory(root: SafFile, path: String): SafFile? {
        // Blank and slash-only paths return root unchanged, which counts as success for
        // createDirectoryPath.
        if (path.isBlank()) return root
        val parts = path.split("/").filter { it.isNotEmpty() }
        if (parts.isEmpty()) return root
        var current = root
        for (part in parts) {
            val existing = current.findFile(part)
            // A non-directory with the same name is not reused. createDirectory is asked to make a
            // new one beside it, and the provider may give it a different name.
            if (existing != null && existing.isDirectory()) {
                current = existing
                continue
            }
            current = current.createDirectory(part) ?: run {
                Log.e(TAG, "Failed to create directory: $part in path: $path")
                return null
            }
        }
        return current
    }

    /**
     * List contents of a directory at the given relative path.
     * Returns a JSON representation of the directory listing.
     *
     * Response format:
     * ```json
     * {
     *   "success": true,
     *   "files": [
     *     {"name": "file.txt", "isDirectory": false, "size": 1234},
     *     {"name": "subdir", "isDirectory": true, "size": 0}
     *   ]
     * }
     * ```
     *
     * Error response: {"success": false, "error": "..."}
     */
    fun listFiles(relativePath: String): String {
        return try {
            val dir = resolveFile(relativePath)
            if (dir == null) {
                return "{\"success\": false, \"error\": \"Directory not found: $relativePath\"}"
            }

            if (!dir.isDirectory()) {
                return "{\"success\": false, \"error\": \"Not a directory: $relativePath\"}"
            }

            val entries = dir.listFiles()
            val json = StringBuilder("[")
            var first = true
            for (entry in entries) {
                if (!first) json.append(", ")
                first = false

                val name = entry.getName() ?: "unknown"
                // Backslashes and double quotes are escaped. Control characters in names pass
                // through into the JSON as they are.
                val escapedName = name.replace("\\", "\\\\").replace("\"", "\\\"")
                val isDir = entry.isDirectory()
                // Directories always report size 0 and are not summed.
                val size = if (entry.isFile()) entry.length() else 0L

                json.append("{\"name\": \"$escapedName\", \"isDirectory\": $isDir, \"size\": $size}")
            }
            json.append("]")

            "{\"success\": true, \"files\": $json}"
        } catch (e: Exception) {
            val errorMsg = (e.message ?: "Unknown error").replace("\"", "\\\"")
            Log.e(TAG, "[listFiles] Error listing $relativePath: ${e.message}")
            "{\"success\": false, \"error\": \"$errorMsg\"}"
        }
    }

    // ========== Diagnostics ==========

    /**
     * Get storage info for diagnostics.
     */
    fun getStorageInfo(): String {
        return try {
            val sb = StringBuilder()
            sb.append("{")

            // Basic status
            sb.append("\"configured\": ${isConfigured()}, ")
            sb.append("\"usingSAF\": ${!shouldUseFallback()}, ")
            sb.append("\"needsMigration\": ${needsMigration()}, ")

            // isConfigured runs a second time here and re-checks the tree through the provider. In
            // fallback mode it is false, so the SAF fields are left out altogether.
            if (isConfigured()) {
                val root = getStorageRoot()
                if (root != null) {
                    sb.append("\"safUri\": \"${root.getUri()}\", ")
                    sb.append("\"safExists\": ${root.exists()}, ")
                    sb.append("\"safWritable\": ${root.canWrite()}, ")

                    // Count files
                    val fileCount = countFiles(root)
                    sb.append("\"fileCount\": $fileCount, ")

                    // List directories
                    val dirs = root.listFiles().filter { it.isDirectory() }
                    val dirNames = dirs.map { "\"${it.getName() ?: "unknown"}\"" }
                    sb.append("\"directories\": [${dirNames.joinToString(", ")}], ")
                } else {
                    sb.append("\"safUri\": null, ")
                    sb.append("\"safExists\": false, ")
                    sb.append("\"safWritable\": false, ")
                    sb.append("\"fileCount\": 0, ")
                }
            }

            // Fallback location info
            val fallbackDir = getFallbackStorageDir()
            sb.append("\"fallbackPath\": \"${fallbackDir.absolutePath}\", ")
            sb.append("\"fallbackExists\": ${fallbackDir.exists()}, ")
            if (fallbackDir.exists()) {
                // This call has no trailing comma because it is always the last field, so any new
                // field must go before the fallback entries.
                sb.append("\"fallbackFileCount\": ${countFilesInDir(fallbackDir)}")
            } else {
                sb.append("\"fallbackFileCount\": 0")
            }

            sb.append("}")
            sb.toString()
        } catch (e: Exception) {
            "{\"error\": \"${e.message?.replace("\"", "\\\"") ?: "Unknown error"}\"}"
        }
    }

    /**
     * Count files in the SAF root and its immediate subdirectories.
     */
    private fun countFiles(root: SafFile): Int {
        var count = 0
        for (file in root.listFiles()) {
            if (file.isFile()) {
                count++
            } else if (file.isDirectory()) {
                count += file.listFiles().count { it.isFile() }
            }
        }
        return count
    }

    /**
     * Count files in a java.io.File directory.
     */
    private fun countFilesInDir(dir: File): Int {
        var count = 0
        dir.listFiles()?.forEach { file ->
            if (file.isFile) count++
            else if (file.isDirectory) count += countFilesInDir(file)
        }
        return count
    }

    // ========== Path Conversion Helpers ==========

    /**
     * Convert an absolute path to a relative path from the storage root.
     *
     * @param absolutePath The absolute filesystem path
     * @return The relative path from the storage root, or null if the root has no
     * filesystem path or the path lies outside it
     */
    fun toRelativePath(absolutePath: String): String? {
        val rootPath = getFilesystemPath()
        if (rootPath != null) {
            val normRoot = rootPath.trimEnd('/')
            val normPath = absolutePath.trimEnd('/')

            // The root itself or a path below it; a sibling such as "/x/NortaVia2" is outside "/x/NortaVia".
            if (normPath == normRoot || normPath.startsWith("$normRoot/")) {
                return normPath.removePrefix(normRoot).trimStart('/')
            }
        }

        return null
    }

    /**
     * Check if a path is within the configured SAF storage root.
     */
    fun isPathInSAFRoot(path: String): Boolean {
        val rootPath = getFilesystemPath() ?: return false
        val normRoot = rootPath.trimEnd('/')
        val normPath = path.trimEnd('/')
        return normPath == normRoot || normPath.startsWith("$normRoot/")
    }

    // ========== Migration ==========

    /**
     * Get the fallback storage directory (/Documents/NortaVia/).
     * This is where files were stored before SAF was configured.
     */
    fun getFallbackStorageDir(): File {
        val dir = File(
            android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOCUMENTS
            ),
            "NortaVia"
        )
        // Calling this getter creates the directory, so the exists checks that follow it are true
        // whenever mkdirs succeeded.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Check if migration from old location is needed.
     */
    fun needsMigration(): Boolean {
        // Already completed migration?
        if (prefs.getBoolean(KEY_MIGRATION_COMPLETED, false)) return false

        // Using fallback storage? No migration needed
        if (shouldUseFallback()) return false

        // Check if old location has files
        val oldDir = getFallbackStorageDir()
        if (!oldDir.exists()) return false

        val oldFileCount = countFilesInDir(oldDir)
        Log.d(TAG, "Old storage location has $oldFileCount files")

        return oldFileCount > 0
    }

    /**
     * Migrate files from old location to SAF storage.
     * Returns a JSON object with migration results.
     */
    fun migrateFiles(): String {
        return try {
            val oldDir = getFallbackStorageDir()
            if (!oldDir.exists()) {
                return "{\"success\": true, \"filesCopied\": 0, \"bytesCopied\": 0, \"message\": \"No files to migrate\"}"
            }

            val root = getStorageRoot()
                ?: return "{\"success\": false, \"error\": \"SAF storage not configured\"}"

            if (!root.exists() || !root.canWrite()) {
                return "{\"success\": false, \"error\": \"SAF storage not writable\"}"
            }

            // The root can be the fallback folder itself (picked in the folder picker, or in fallback
            // mode): its files are already in place, and copying each onto itself would truncate it
            if (getFilesystemPath()?.let { File(it).canonicalPath } == oldDir.canonicalPath) {
                prefs.edit().putBoolean(KEY_MIGRATION_COMPLETED, true).apply()
                return "{\"success\": true, \"filesCopied\": 0, \"bytesCopied\": 0, \"message\": \"No files to migrate\"}"
            }

            var filesCopied = 0
            var bytesCopied = 0L
            var errors = 0

            // Helper to copy a file, creating directories as needed
            fun copyRecursive(sourceFile: File, targetRoot: SafFile, relativePath: String) {
                if (sourceFile.isFile) {
                    if (copyFileToSAF(sourceFile, targetRoot, relativePath)) {
                        filesCopied++
                        bytesCopied += sourceFile.length()
                    } else {
                        errors++
                    }
                } else if (sourceFile.isDirectory) {
                    sourceFile.listFiles()?.forEach { child ->
                        val childRelPath = if (relativePath.isEmpty()) child.name else "$relativePath/${child.name}"
                        copyRecursive(child, targetRoot, childRelPath)
                    }
                }
            }

            // Perform the migration
            copyRecursive(oldDir, root, "")

            // Mark migration complete
            prefs.edit().putBoolean(KEY_MIGRATION_COMPLETED, true).apply()

            Log.i(TAG, "Migration complete: $filesCopied files, $bytesCopied bytes, $errors errors")

            "{\"success\": true, \"filesCopied\": $filesCopied, \"bytesCopied\": $bytesCopied, \"errors\": $errors}"
        } catch (e: Exception) {
            val errMsg = (e.message ?: "Unknown error").replace("\"", "\\\"")
            Log.e(TAG, "Migration failed: $errMsg", e)
            "{\"success\": false, \"error\": \"$errMsg\"}"
        }
    }

    /**
     * Copy a single file to SAF storage, creating parent directories as needed.
     */
    private fun copyFileToSAF(sourceFile: File, safRoot: SafFile, relativePath: String): Boolean {
        return try {
            // Split path into directory and filename
            val pathParts = relativePath.split("/")
            val fileName = pathParts.last()
            val dirPath = pathParts.dropLast(1).joinToString("/")

            // Navigate/create directory structure
            var targetDir = safRoot
            if (dirPath.isNotEmpty()) {
                targetDir = createDirectory(safRoot, dirPath)
                    ?: run {
                        Log.e(TAG, "Failed to create directory for: $relativePath")
                        return false
                    }
            }

            // Create the file in SAF
            val mimeType = getMimeType(fileName)
            // An existing entry of the same name is reused rather than deleted first, so running
            // the migration again overwrites targets instead of adding duplicates.
            val existing = targetDir.findFile(fileName)
            val targetFile = if (existing != null) {
                existing
            } else {
                targetDir.createFile(mimeType, fileName)
            } ?: run {
                Log.e(TAG, "Failed to create file: $fileName in $dirPath")
                return false
            }

            // Copy content
            FileInputStream(sourceFile).use { input ->
                context.contentResolver.openOutputStream(targetFile.getUri())?.use { output ->
                    input.copyTo(output, bufferSize = 8192)
                } ?: run {
                    Log.e(TAG, "Failed to open output stream for: $relativePath")
                    return false
                }
            }

            Log.d(TAG, "Copied: $relativePath (${sourceFile.length()} bytes)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to copy $relativePath", e)
            false
        }
    }

    /**
     * Force re-configuration of storage.
     */
    fun resetStorageConfig() {
        // Clearing prefs also drops the migration-completed flag, so a later SAF setup can migrate
        // again. The persisted URI grant is not released.
        prefs.edit().clear().apply()
        Log.i(TAG, "Storage configuration reset")
    }
}
