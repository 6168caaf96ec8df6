/*
 * Runs once at process start to switch WebView to whole-document drawing, set up WorkManager by
 * hand with error-only logging, and schedule SyncWorker as periodic work under the fixed name
 * SYNC_WORK_NAME.
 */
package com.nortavia.app

import android.app.Application
import android.webkit.WebView

class NortaViaApplication : Application() {
    companion object {
        private const val TAG = "NortaViaApp"
        const val SYNC_WORK_NAME = "nortavia_background_sync"
    }

    override fun onCreate() {
        super.onCreate()

        // WebView whole-document slow draw mode
        try {
            // WebView requires this call before any WebView is created. Any Throwable is only
            // logged, so startup continues without the mode.
            WebView.enableSlowWholeDocumentDraw()
            android.util.Log.i(TAG, "WebView.enableSlowWholeDocumentDraw() enabled")
        } catch (t: Throwable) {
            android.util.Log.d(TAG, "enableSlowWholeDocumentDraw failed: ${t.message}")
        }

        // Manually initialize WorkManager
        val config = androidx.work.Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.ERROR)
            .build()
        // This must run before the getInstance call below. WorkManager.initialize throws if
        // WorkManager was already initialized, for example by its default startup initializer.
        androidx.work.WorkManager.initialize(this, config)
        android.util.Log.i(TAG, "WorkManager initialized manually")

        // Background sync every 15 minutes (WorkManager's minimum), kept if already scheduled
        androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            SYNC_WORK_NAME,
            androidx.work.ExistingPeriodicWorkPolicy.KEEP,
            androidx.work.PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, java.util.concurrent.TimeUnit.MINUTES).build()
        )

        android.util.Log.i(TAG, "=== NortaVia Application Starting 5.153.11 ===")
        android.util.Log.i(TAG, "Application initialized")
    }
}
