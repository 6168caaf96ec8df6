package unnamed

internal const val TAG = "ConstraintTracker"

/** Tracks one system state (network, battery, ...) for as long as it has listeners. */
abstract class ConstraintTracker<T : Any> {
    val lock = Any()
    val listeners = LinkedHashSet<TrackerListener<T>>()
    /**
     * lateinit: reading this before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentState: T

    abstract fun readState(): T
    abstract fun startTracking()
    abstract fun stopTracking()
}
