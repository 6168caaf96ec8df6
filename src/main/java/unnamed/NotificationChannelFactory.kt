package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import com.nortavia.app.SyncForegroundService

/** Builds the sync notification channel (id SyncForegroundService.CHANNEL_ID). */
object NotificationChannelFactory {
    private const val TAG = "SyncChannel"
    private const val NAME = "Cloud sync"

    @JvmStatic
    fun prepare() {
        Log.d(TAG, "Preparing channel ${SyncForegroundService.CHANNEL_ID}")
    }

    /**
     * IMPORTANCE_LOW keeps the progress notification silent and out of heads-up display.
     */
    @JvmStatic
    fun create(): NotificationChannel =
        NotificationChannel(SyncForegroundService.CHANNEL_ID, NAME, NotificationManager.IMPORTANCE_LOW)

    /** A progress channel stays quiet: no sound, no vibration, no badge. */
    @JvmStatic
    fun applySettings(channel: NotificationChannel) {
        // A null sound removes it entirely. These settings take effect only if applied before the
        // channel is registered.
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.setShowBadge(false)
    }
}
