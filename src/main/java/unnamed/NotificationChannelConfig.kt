/*
 * Sets the sync notification channel's description, the text users see for that channel in system
 * settings.
 */
package unnamed

import android.app.NotificationChannel

/** The sync channel's user-visible description. */
object NotificationChannelConfig {
    @JvmStatic
    fun configure(channel: NotificationChannel) {
        channel.description = "Shows progress while notebooks sync with the cloud"
    }
}
