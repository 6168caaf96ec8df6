/*
 * Runs a sync as a foreground service controlled by intent actions: start takes a timed partial
 * wake lock and posts an indeterminate progress notification, progress intents repost that
 * notification, and stop releases everything. The isRunning flag is the shared state: it is set
 * only once foreground promotion succeeds, blocks duplicate starts and drops progress updates
 * while stopped. The channel is prepared in onCreate, before any notification is built.
 */
package com.nortavia.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import unnamed.ForegroundServiceStarter
import unnamed.NotificationChannelConfig
import unnamed.NotificationChannelFactory

class SyncForegroundService : Service() {
  companion object {
    private const val TAG = "SyncFGS"
    const val CHANNEL_ID = "nortavia_sync_channel"
    const val NOTIFICATION_ID = 2001
    const val ACTION_START = "com.nortavia.app.SYNC_START"
    const val ACTION_STOP = "com.nortavia.app.SYNC_STOP"
    const val ACTION_UPDATE_PROGRESS = "com.nortavia.app.SYNC_PROGRESS"
    const val EXTRA_PROGRESS_TEXT = "progress_text"
    const val EXTRA_PROGRESS_PERCENT = "progress_percent"
    /**
     * 12 × 60 × 1000 = 720,000 ms, so the wake lock lapses on its own after twelve minutes even if
     * no stop action ever arrives.
     */
    private const val WAKE_LOCK_TIMEOUT_MS = 12L * 60 * 1000
  }

  private var wakeLock: PowerManager.WakeLock? = null
  private var isRunning = false

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
    Log.d(TAG, "SyncForegroundService created")
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START -> {
        // Blocks a second wake lock and notification while a sync is active; after a failed start
        // the flag stays false, so a later start tries again.
        if (!isRunning) {
          startSync()
        } else {
          Log.d(TAG, "Start requested but already running, ignoring")
        }
      }
      ACTION_STOP -> {
        stopSync()
      }
      ACTION_UPDATE_PROGRESS -> {
        val text = intent?.getStringExtra(EXTRA_PROGRESS_TEXT)
        // A missing extra becomes -1, which buildNotification shows as an indeterminate bar.
        val percent = intent?.getIntExtra(EXTRA_PROGRESS_PERCENT, -1) ?: -1
        updateNotification(text ?: "Syncing...", percent)
      }
      else -> {
        Log.w(TAG, "Unknown action: ${intent?.action}")
      }
    }
    // The system does not recreate the service after killing it, so a sync cut short must be
    // started again by a new start intent.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    Log.d(TAG, "SyncForegroundService destroyed")
    // Also releases the lock here, covering a service destroyed without ever receiving the stop
    // action.
    releaseWakeLock()
    isRunning = false
    super.onDestroy()
  }

  private fun startSync() {
    Log.d(TAG, "Starting sync foreground service")
    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    wakeLock = powerManager.newWakeLock(
      PowerManager.PARTIAL_WAKE_LOCK,
      "NortaVia:SyncWakeLock"
    ).apply {
      acquire(WAKE_LOCK_TIMEOUT_MS)
    }
    Log.d(TAG, "Wake lock acquired (${WAKE_LOCK_TIMEOUT_MS}ms timeout)")
    val notification = buildNotification("Syncing notebooks...", -1)
    try {
      // API 34 and above go through ForegroundServiceStarter; older releases call startForeground
      // with NOTIFICATION_ID.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ForegroundServiceStarter.start(this, notification)
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      // Set only after promotion returns without throwing, so updates are ignored for a start that
      // failed.
      isRunning = true
      Log.d(TAG, "Foreground service started successfully")
    } catch (e: Exception) {
      Log.e(TAG, "Failed to start foreground service", e)
      // Without this, a failed start would keep the CPU awake until the timeout.
      releaseWakeLock()
    }
  }

  private fun stopSync() {
    Log.d(TAG, "Stopping sync foreground service")
    releaseWakeLock()
    isRunning = false
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun updateNotification(text: String, percent: Int) {
    // A progress intent arriving after stop or a failed start would otherwise post the ongoing
    // notification again.
    if (!isRunning) return
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Reusing NOTIFICATION_ID replaces the foreground notification in place, and setOnlyAlertOnce
    // keeps each update silent.
    notificationManager.notify(NOTIFICATION_ID, buildNotification(text, percent))
  }

  private fun releaseWakeLock() {
    wakeLock?.let {
      // A timed lock may already have expired, and releasing a lock that is not held throws a
      // RuntimeException.
      if (it.isHeld) {
        it.release()
        Log.d(TAG, "Wake lock released")
      }
    }
    wakeLock = null
  }

  private fun buildNotification(text: String, percent: Int): Notification {
    val intent = packageManager
      .getLaunchIntentForPackage(packageName)
      ?.apply {
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      }
    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent on every rebuild
    // instead of creating new ones.
    val pendingIntent = PendingIntent.getActivity(
      this, 0, intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val builder = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_upload)
      .setContentTitle("NortaVia Sync")
      .setContentText(text)
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
    // For example, percent 45 gives a determinate bar at 45 of 100, while -1 or 150 gives an
    // indeterminate bar.
    if (percent in 0..100) {
      builder.setProgress(100, percent, false)
    } else {
      builder.setProgress(0, 0, true)
    }
    return builder.build()
  }

  private fun createNotificationChannel() {
    // Notification channels exist only from API 26, so older releases skip channel setup.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    NotificationChannelFactory.prepare()
    val channel = NotificationChannelFactory.create()
    NotificationChannelConfig.configure(channel)
    NotificationChannelFactory.applySettings(channel)
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(channel)
    Log.d(TAG, "Notification channel created")
  }
}
