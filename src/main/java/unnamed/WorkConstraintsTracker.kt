package unnamed

/** The constraints that work can wait on. */
class WorkConstraintsTracker(val constraints: List<Constraint<*>>)

/** Told each distinct combined constraint state of a piece of work. */
fun interface OnConstraintStateChangedListener {
    /**
     * Gets the work together with its state, so one listener can serve many work specs.
     */
    fun onConstraintChanged(workSpec: WorkSpec, state: ConstraintsState)
}
