package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** A constraint over a tracked state: which work it applies to and when it holds that work back. */
abstract class Constraint<T : Any>(val tracker: ConstraintTracker<T>) {
    /**
     * Decides whether this constraint concerns [workSpec] at all; the overload below decides
     * whether a tracked value holds work back.
     */
    abstract fun isConstrained(workSpec: WorkSpec): Boolean
    abstract fun isConstrained(value: T): Boolean

    /** The reason code reported while constrained. */
    abstract fun readState(): Int

    fun track(): Flow<ConstraintsState> = callbackFlow<ConstraintsState> { trackConstraint(this@Constraint) }
}
