package unnamed

import android.util.Log

/** Leveled logging to logcat, as the work-scheduling fragments and the bridges use it. */
class Logger private constructor() {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun warning(tag: String, message: String) {
        Log.w(tag, message)
    }

    companion object {
        /**
         * There is one shared instance, and the constructor is private, so get() is the only way
         * to reach it.
         */
        private val instance = Logger()

        @JvmStatic
        fun get(): Logger = instance

        /** Logs [prefix] followed by [message] as a warning under [tag]. */
        @JvmStatic
        fun logJoined(prefix: String, message: String?, tag: String) {
            // A null message is appended as the text "null".
            Log.w(tag, prefix + message)
        }
    }
}
