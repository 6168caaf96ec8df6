package unnamed

import java.io.Serializable

/** Carries a result from the UI thread back to the bridge thread that waits for it. */
class ResultData : Serializable {
    /**
     * Volatile, so the waiting thread sees a value written on the UI thread.
     */
    @Volatile
    var value: String? = null
}
