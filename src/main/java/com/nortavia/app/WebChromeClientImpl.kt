/*
 * Connects WebView page events to MainActivity. Console messages are logged, and permission
 * prompts are passed to the activity on the UI thread. File inputs open the system document
 * picker, with the WebView callback parked in activity.filePathCallback until a value is
 * delivered.
 */
package com.nortavia.app

import android.content.Intent
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class WebChromeClientImpl(private val activity: MainActivity) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        val msg = consoleMessage?.message() ?: "(null)"
        val lineNum = consoleMessage?.lineNumber() ?: 0
        android.util.Log.d("NortaVia", "JS Console: $msg (line $lineNum)")
        // Returning true marks the message as handled, so WebView does not write its own default
        // console log.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        val resources = request?.resources?.joinToString { it } ?: "null"
        android.util.Log.d("NortaVia", "[WebChromeClient] Permission request: $resources")
        // A null request is only logged, since there is nothing to grant or deny.
        if (request != null) {
            activity.runOnUiThread {
                activity.handleWebViewPermissionRequest(request)
            }
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Cancel any existing pending callback
        activity.filePathCallback?.onReceiveValue(null)
        // Only one callback is held at a time. WebView expects each callback to get one value,
        // which is why the previous one receives null before being replaced.
        activity.filePathCallback = callback

        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

                // Respect the HTML accept attribute if provided
                val acceptTypes = params?.acceptTypes?.filter { it.isNotEmpty() && it != "*/*" }
                if (acceptTypes != null && acceptTypes.isNotEmpty()) {
                    // An extension such as ".pdf" is mapped through MimeTypeMap to
                    // application/pdf, and unknown extensions become application/octet-stream.
                    // distinct removes repeats, for example when ".jpg" and "image/jpeg" both
                    // yield image/jpeg.
                    val mimeTypes = acceptTypes.flatMap { accept ->
                        if (accept.startsWith(".")) {
                            val extension = accept.removePrefix(".")
                            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                            if (mimeType != null) listOf(mimeType) else listOf("application/octet-stream")
                        } else {
                            listOf(accept)
                        }
                    }.distinct()
                    if (mimeTypes.isNotEmpty()) {
                        putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                    }
                }
            }

            activity.fileChooserLauncher.launch(intent)
            android.util.Log.i("NortaVia", "[FileChooser] Launched file picker (multi=true)")
            return true
        } catch (e: Exception) {
            android.util.Log.e("NortaVia", "[FileChooser] Failed to launch: ${e.message}")
            // The stored callback is answered with null and cleared, so no later picker result can
            // reach it.
            activity.filePathCallback?.onReceiveValue(null)
            activity.filePathCallback = null
            return false
        }
    }
}
