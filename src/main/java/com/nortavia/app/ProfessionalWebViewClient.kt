package com.nortavia.app

import android.util.Log
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import unnamed.PendingState

/**
 * [WebViewClient] that waits for the WebView to finish loading the
 * generated HTML before measuring and rendering the PDF via
 * [profSettleThenMeasure].
 *
 * If the main-frame load fails, it falls back once to loading the
 * HTML inline and logs a console warning on the main WebView.
 */
class ProfessionalWebViewClient(
    private val bridge: AndroidPrintBridge,
    private val webView: WebView,
    private val decorView: ViewGroup,
    private val safeTitle: String,
    private val opts: AndroidPrintBridge.ProfOptions,
    private val bodyWidthCssPx: Int,
    private val profLoadFellBack: PendingState,
    private val htmlToLoad: String
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.d("AndroidPrint", "onPageFinished ($url) -- settling before measurement")
        // This runs after the inline fallback loads as well, and each run restarts measurement at
        // page 0, attempt 0.
        bridge.profSettleThenMeasure(
            webView, decorView, safeTitle, opts,
            page = 0, attempt = 0, fallbackCeiling = 0,
            bodyWidthCssPx = bodyWidthCssPx
        )
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Subresource failures are ignored. The flag allows one fallback, so a failing inline load
        // cannot trigger another reload.
        if (request?.isForMainFrame == true && !profLoadFellBack.value) {
            profLoadFellBack.value = true
            val code = error?.errorCode
            val desc = error?.description
            Log.e("AndroidPrint",
                "main-frame load failed ($code $desc) -- falling back to loadDataWithBaseURL")
            // Surface a console warning on the main WebView.
            bridge.mainWebView?.post { warnFileLoadFailed(bridge, error) }
            // Fall back to loading the HTML inline.
            view?.loadDataWithBaseURL(null, htmlToLoad, "text/html", "UTF-8", null)
        }
    }

    /**
     * Logs a console warning on the main WebView that the file load
     * failed and the inline fallback is in use.
     */
    companion object {
        private fun warnFileLoadFailed(bridge: AndroidPrintBridge, e: WebResourceError?) {
            // Only the numeric error code goes into the message. The description could hold a
            // quote that would break the single-quoted console.warn literal, and a missing error
            // shows as "null".
            val safeMsg = "file:// load failed (" +
                e?.errorCode + ") -- data-URL fallback engaged"
            bridge.mainWebView?.evaluateJavascript(
                "console.warn('" + safeMsg + "')", null
            )
        }
    }
}
