package com.nortavia.app

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import android.webkit.WebViewClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView shadow, keeping every script, client and interface name instead of the last one. */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    @RealObject
    lateinit var view: WebView
    val interfaceNames = CopyOnWriteArrayList<String>()

    @Implementation
    override fun setWebViewClient(client: WebViewClient) {
        // The view is recorded rather than the client; tests read the client back through the
        // view's shadow.
        clients.add(view)
        super.setWebViewClient(client)
    }

    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        interfaceNames.add(name)
        super.addJavascriptInterface(obj, name)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    /**
     * Static and shared by every test run in the same process; tests clear scripts when they need
     * only new ones.
     */
    companion object {
        /** Every script any WebView evaluated, in order. */
        val scripts = CopyOnWriteArrayList<String>()

        /** Every WebView that was given a WebViewClient, in order. */
        val clients = CopyOnWriteArrayList<WebView>()
    }
}
