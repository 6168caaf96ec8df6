/*
 * Decodes base64 data, POSTs the bytes to a URL and reports the outcome to a named JavaScript
 * function through the bridge. Any exception is turned into a failure JSON carrying an error
 * message instead of propagating. A completed response instead yields success, status, body and
 * bytesUploaded.
 */
package com.nortavia.app

import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun uploadBinaryData(
    url: String,
    headersJson: String,
    base64Data: String,
    bridge: AndroidCloudSyncBridge,
    callbackName: String
) {
    // Declared outside the try so the finally block can still disconnect it when a later step
    // throws.
    var connection: HttpURLConnection? = null
    val result: String = try {
        connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 60_000
        connection.readTimeout = 360_000
        connection.doInput = true
        connection.doOutput = true

        // An empty header string skips this step, while malformed header JSON throws and produces
        // the error result.
        if (headersJson.isNotEmpty()) {
            val headers = JSONObject(headersJson)
            for (key in headers.keys()) {
                connection.setRequestProperty(key, headers.getString(key))
            }
        }

        val binaryData = Base64.decode(base64Data, Base64.NO_WRAP)
        connection.setRequestProperty("Content-Length", binaryData.size.toString())

        connection.outputStream.use { os ->
            os.write(binaryData)
            os.flush()
        }

        val responseCode = connection.responseCode
        // A status such as 201 counts as success and reads the normal stream. A status such as 404
        // reads the error stream, and a missing error stream gives an empty body.
        val success = responseCode in 200..299

        val responseBody = if (success) {
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).readText()
        } else {
            connection.errorStream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8), 8192).readText()
            } ?: ""
        }

        connection.disconnect()

        JSONObject().apply {
            put("success", success)
            put("status", responseCode)
            put("body", responseBody)
            put("bytesUploaded", binaryData.size)
        }.toString()

    } catch (e: Exception) {
        Log.e("CloudSync", "[Upload] Error: ${e.message}", e)
        JSONObject().apply {
            put("success", false)
            put("error", e.message ?: "Upload failed")
        }.toString()
    } finally {
        connection?.disconnect()
    }

    // The result is fully built before this switch, so only the JavaScript call runs on the main
    // dispatcher.
    withContext(Dispatchers.Main) {
        val escapedResult = bridge.escapeForJsCallback(result)
        bridge.callJavaScript(
            "if(typeof $callbackName === 'function') { $callbackName($escapedResult); }"
        )
    }
}
