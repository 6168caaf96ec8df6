package unnamed

import android.util.Log

/** Logs an error whose text is a fixed prefix followed by the exception's message. */
object AppLogUtil {
    @JvmStatic
    fun logError(prefix: String, message: String?, tag: String, e: Throwable) {
        // A null message is appended as the text "null".
        Log.e(tag, prefix + message, e)
    }
}
