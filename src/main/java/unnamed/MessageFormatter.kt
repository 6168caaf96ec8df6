package unnamed

import android.util.Log

/** Builds (and logs) the user-facing text of an error: the prefix followed by what went wrong. */
object MessageFormatter {
    @JvmStatic
    fun formatError(prefix: String, message: String?, tag: String, e: Throwable): String? {
        // A null message falls back to the exception's simple class name, e.g. "Upload failed:
        // IOException".
        val text = prefix + (message ?: e.javaClass.simpleName)
        Log.e(tag, text, e)
        return text
    }
}
