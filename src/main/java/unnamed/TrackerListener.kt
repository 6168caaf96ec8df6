package unnamed

/** Told each new value of a tracked system state. */
interface TrackerListener<T> {
    /**
     * Receives the new value itself, not a signal to read the tracker again.
     */
    fun onStateChanged(value: T)
}
