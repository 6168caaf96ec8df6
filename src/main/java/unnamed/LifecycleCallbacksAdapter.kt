package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Convenience class for implementing [Application.ActivityLifecycleCallbacks].
 */
open class LifecycleCallbacksAdapter : Application.ActivityLifecycleCallbacks {
    /**
     * Called when an Activity is created.
     * @param activity The created Activity.
     * @param savedInstanceState The saved instance state.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    /**
     * Called when an Activity is started.
     * @param activity The started Activity.
     */
    override fun onActivityStarted(activity: Activity) {
    }

    /**
     * Called when an Activity is resumed.
     * @param activity The resumed Activity.
     */
    override fun onActivityResumed(activity: Activity) {
    }

    /**
     * Called when an Activity is paused.
     * @param activity The paused Activity.
     */
    override fun onActivityPaused(activity: Activity) {
    }

    /**
     * Called when an Activity is stopped.
     * @param activity The stopped Activity.
     */
    override fun onActivityStopped(activity: Activity) {
    }

    /**
     * Called when the instance state is saved.
     * @param activity The Activity whose state is saved.
     * @param outState The bundle for saved state.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * Called when an Activity is destroyed.
     * @param activity The destroyed Activity.
     */
    override fun onActivityDestroyed(activity: Activity) {
    }
}
