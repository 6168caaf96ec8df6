package com.nortavia.app

import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

/**
 * Starts the PDF render once the WebView finishes loading the
 * generated HTML, and removes the temporary HTML file.
 */
class PdfAndShareWebViewClient(
    private val bridge: AndroidPrintBridge,
    private val webView: WebView,
    private val decorView: ViewGroup,
    private val safeTitle: String,
    private val normalizedPageSize: String,
    private val headerText: String,
    private val footerText: String
) : WebViewClient() {

    /**
     * The temp HTML is no longer needed once the page has loaded from it. The exists() check turns
     * a repeated onPageFinished into a no-op.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.d("AndroidPrint", "onPageFinished — kicking PDF render")
        
        // Clean up temporary HTML file
        val tempFile = File(bridge.context.cacheDir, "nortavia_share_html_temp.html")
        if (tempFile.exists()) {
            tempFile.delete()
        }

        // Render once the layout has settled.
        bridge.renderWhenSettled(
            webView,
            decorView,
            safeTitle,
            normalizedPageSize,
            headerText,
            footerText,
            attempt = 0
        )
    }
}
