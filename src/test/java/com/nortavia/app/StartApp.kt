package com.nortavia.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow

/**
 * Starts the app in Robolectric (the app's host here): MainActivity through create, start and
 * resume, then prints the URL it loaded and the JavaScript interfaces it registered.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Runs create, start and resume, as the app would start on a device.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        // This works only while Robolectric is set to use RecordingWebViewShadow for WebView.
        val shadow = Shadow.extract<RecordingWebViewShadow>(activity.webView)
        println("Loaded: ${shadow.lastLoadedUrl}")
        println("JavaScript interfaces: ${shadow.interfaceNames.joinToString(", ")}")
    }
}
