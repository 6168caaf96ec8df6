/*
 * Once the print WebView finishes loading, this logs the page size, asks the bridge to create a
 * print job with the stored title and page size, and then deletes the cached temporary print HTML
 * file.
 */
package com.nortavia.app

import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

class PrintHtmlWebViewClient(
    private val normalizedPageSize: String,
    private val bridge: AndroidPrintBridge,
    private val printWebView: WebView,
    private val safeTitle: String
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        Log.d("AndroidPrint", "Page loaded, creating print job with pageSize=" + normalizedPageSize)
        bridge.createPrintJob(printWebView, safeTitle, normalizedPageSize)
        
        // Clean up temporary HTML file
        val tempFile = File(bridge.context.cacheDir, "nortavia_print_temp.html")
        // Deletion happens only after the page has loaded and the job was requested; deleted is
        // false if the file could not be removed.
        if (tempFile.exists()) {
            val deleted = tempFile.delete()
            Log.d("AndroidPrint", "Temp file cleanup: deleted=" + deleted)
        }
    }
}
