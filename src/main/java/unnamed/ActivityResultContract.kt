/*
 * Defines an abstract contract that turns an input into an Intent, and a result code plus optional
 * Intent into an output.
 */
package unnamed

import android.content.Context
import android.content.Intent
import java.io.Serializable

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /**
     * Returns null unless a subclass overrides it.
     */
    open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? = null

    class SynchronousResult<T>(val value: Serializable)
}
