/*
 * Sends the first request of a Google Drive resumable upload on the IO dispatcher. The request
 * declares the content's type and size in headers, and its JSON body carries only the file name,
 * plus the parent folder when the file is new. The session URI it hands back is where the protocol
 * expects the file bytes to be sent.
 */
package com.nortavia.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Initiates a resumable upload session with Google Drive.
 * Returns the session URI from the Location header, or null on failure.
 */
internal suspend fun MainActivity.initiateResumableUpload(
    accessToken: String,
    parentFolderId: String,
    fileName: String,
    mimeType: String,
    fileSize: Long,
    existingFileId: String
): String? {
    return withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // The emptiness of existingFileId decides three things: the URL, the method, and
            // whether parents is sent. A non-empty id is placed into the path and PATCHes that
            // file. An empty id POSTs a new one.
            val apiUrl = if (existingFileId.isNotEmpty()) {
                // PATCH existing file
                "https://www.googleapis.com/upload/drive/v3/files/$existingFileId?uploadType=resumable"
            } else {
                // New file: POST to create
                "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable"
            }

            val url = URL(apiUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = if (existingFileId.isNotEmpty()) "PATCH" else "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // These two headers describe the file content still to come, not this JSON body.
                // fileSize goes out as its decimal string, so 5242880 becomes "5242880".
                setRequestProperty("X-Upload-Content-Type", mimeType)
                setRequestProperty("X-Upload-Content-Length", fileSize.toString())
            }

            // Metadata JSON body
            val metadata = org.json.JSONObject().apply {
                put("name", fileName)
                if (existingFileId.isEmpty()) {
                    // Only set parents for new files
                    put("parents", org.json.JSONArray().put(parentFolderId))
                }
            }

            connection.outputStream.use { os ->
                os.write(metadata.toString().toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            android.util.Log.d("NortaVia", "[LargeUpload] Initiate response code: $responseCode")

            // Only 200 counts as success, so any other code, including 201, logs the error body
            // and returns null. A 200 response without a Location header also yields null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val sessionUri = connection.getHeaderField("Location")
                android.util.Log.d("NortaVia", "[LargeUpload] Session URI: ${sessionUri?.take(100)}...")
                connection.disconnect()
                sessionUri
            } else {
                val error = connection.errorStream?.bufferedReader()?.readText() ?: "No error details"
                android.util.Log.e("NortaVia", "[LargeUpload] Initiate failed: HTTP $responseCode - $error")
                connection.disconnect()
                null
            }
        } catch (e: Exception) {
            // Failures such as a bad URL, a network error or a failed write all end here and
            // become null rather than propagating to the caller.
            android.util.Log.e("NortaVia", "[LargeUpload] Initiate error: ${e.message}", e)
            connection?.disconnect()
            null
        }
    }
}
