package com.nortavia.app

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView shadow, keeping every script and interface name instead of the last one. */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    val interfaceNames = CopyOnWriteArrayList<String>()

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

    companion object {
        /** Every script any WebView evaluated, in order. */
        val scripts = CopyOnWriteArrayList<String>()
    }
}
