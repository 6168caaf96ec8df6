package com.nortavia.app

import android.net.Uri
import android.webkit.PermissionRequest

/** A page's request for resources, as the WebView hands it to WebChromeClient. */
class FakePermissionRequest(private val wanted: Array<String>) : PermissionRequest() {
    var granted: List<String>? = null
    var denied = false

    /**
     * A fixed origin, that of a page loaded from the app's assets.
     */
    override fun getOrigin(): Uri = Uri.parse("file:///android_asset/index.html")
    override fun getResources(): Array<String> = wanted
    override fun grant(resources: Array<String>) {
        // Records what was granted. Null means grant was never called.
        granted = resources.toList()
    }
    override fun deny() {
        denied = true
    }
}
