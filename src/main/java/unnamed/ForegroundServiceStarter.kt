package unnamed

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import com.nortavia.app.SyncForegroundService

/** Android 14+ start of the sync service in the foreground, with its declared dataSync type. */
object ForegroundServiceStarter {
    @JvmStatic
    fun start(service: Service, notification: Notification) {
        // The type passed must be one the manifest declares for this service. The three-argument
        // form needs API 29.
        service.startForeground(
            SyncForegroundService.NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }
}
