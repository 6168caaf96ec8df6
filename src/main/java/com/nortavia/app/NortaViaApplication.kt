package com.nortavia.app

import android.app.Application
import android.webkit.WebView

class NortaViaApplication : Application() {
    companion object {
        private const val TAG = "NortaViaApp"
    }

    override fun onCreate() {
        super.onCreate()

        // WebView whole-document slow draw mode
        try {
            WebView.enableSlowWholeDocumentDraw()
            android.util.Log.i(TAG, "[CR-2026-1030] WebView.enableSlowWholeDocumentDraw() enabled")
        } catch (t: Throwable) {
            android.util.Log.d(TAG, "[CR-2026-1030] enableSlowWholeDocumentDraw failed: ${t.message}")
        }

        // Manually initialize WorkManager
        val config = androidx.work.Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.ERROR)
            .build()
        androidx.work.WorkManager.initialize(this, config)
        android.util.Log.i(TAG, "[CR-2026-692] WorkManager initialized manually")

        android.util.Log.i(TAG, "=== NortaVia Application Starting 5.153.11 ===")
        android.util.Log.i(TAG, "Application initialized")
    }
}
