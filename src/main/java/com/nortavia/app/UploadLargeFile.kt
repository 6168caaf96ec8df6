package com.nortavia.app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Upload large files using Google Drive resumable upload.
 * Supports both direct file paths and SAF content URIs.
 * The result (file ID and metadata, or an error object) is sent as a JSON string
 * to the named JS callback.
 * @param localPath The file path or content URI of the file to upload
 * @param accessToken OAuth 2.0 access token
 * @param parentFolderId Google Drive folder ID where the file should be created
 * @param fileName Name of the file to create
 * @param mimeType MIME type of the file
 * @param existingFileId Optional ID of existing file to update
 */
internal suspend fun MainActivity.AndroidBridge.uploadLargeFile(
    localPath: String,
    activity: MainActivity,
    accessToken: String,
    parentFolderId: String,
    fileName: String,
    mimeType: String,
    existingFileId: String,
    callbackName: String
) {
    // Every outcome ends as a JSON string with a success flag, so the callback always receives
    // exactly one result.
    val result = try {
        // A path naming an existing file is taken as it is, else decoded once; the SAF check also tries the raw path
        val decoded = if (File(localPath).exists()) localPath else java.net.URLDecoder.decode(localPath, "UTF-8")
        val isSAF = shouldUseSAF(decoded) || (decoded != localPath && shouldUseSAF(localPath))

        val fileSize: Long
        if (isSAF) {
            // SAF file
            val safPath = toSafRelativePath(decoded) ?: toSafRelativePath(localPath)
                ?: throw java.io.FileNotFoundException("Could not resolve SAF relative path for: $localPath")
            fileSize = activity.storageManager.getFileSize(safPath)
            // A size of zero or less counts as not found, so an empty SAF file is rejected here.
            if (fileSize <= 0) throw java.io.FileNotFoundException("SAF file not found or empty: $safPath (from: $localPath)")
            // 1048576 is 1024 × 1024; integer division floors, so 1,572,864 bytes logs as 1MB.
            Log.i("NortaVia", "[LargeUpload] SAF file size: ${fileSize / 1048576}MB ($fileSize bytes) [path: $safPath]")
        } else {
            // Direct file access using the decoded path
            val file = File(decoded)
            if (!file.exists()) throw java.io.FileNotFoundException("File not found: $localPath")
            // Unlike the SAF branch, an existing empty file passes with size 0.
            fileSize = file.length()
            Log.i("NortaVia", "[LargeUpload] Direct file size: ${fileSize / 1048576}MB ($fileSize bytes)")
        }

        // Step 1: Initiate resumable upload session
        val sessionUri = activity.initiateResumableUpload(
            accessToken,
            parentFolderId,
            fileName,
            mimeType,
            fileSize,
            existingFileId
        ) ?: throw Exception("Failed to initiate resumable upload session")

        // A null session URI was turned into an exception above, so reaching here means a session
        // exists.
        Log.d("NortaVia", "[LargeUpload] Session URI obtained")

        // Step 2: Upload file in chunks
        val uploadResult = activity.uploadFileInChunks(
            localPath,
            sessionUri,
            fileSize,
            callbackName
        )

        // Return success result
        JSONObject()
            .put("success", true)
            .put("fileId", uploadResult.optString("id", ""))
            .put("fileName", uploadResult.optString("name", fileName))
            .put("fileSize", fileSize)
            .put("mimeType", uploadResult.optString("mimeType", mimeType))
            .put("modifiedTime", uploadResult.optString("modifiedTime", ""))
            .toString()

    } catch (e: Exception) {
        Log.e("NortaVia", "[LargeUpload] Error: ${e.message}", e)
        // Any failure from size lookup, session start or chunk upload lands here and still reaches
        // the callback.
        JSONObject()
            .put("success", false)
            .put("error", e.message ?: "Upload failed")
            .toString()
    }

    // Send result back to JavaScript callback
    val escapedResult = result
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")

    // WebView calls must run on the main thread. The JSON is passed inside a single-quoted string,
    // so backslashes are doubled first and the escapes added afterwards stay single.
    withContext(Dispatchers.Main) {
        activity.webView.evaluateJavascript(
            "if(typeof $callbackName === 'function') { $callbackName('$escapedResult'); }",
            null
        )
    }
}
