package unnamed

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Tracks the constraints of [tracker] that apply to [workSpec] and reports
 * every distinct [ConstraintsState] to [listener].
 */
internal suspend fun listen(
    tracker: WorkConstraintsTracker,
    workSpec: WorkSpec,
    listener: OnConstraintStateChangedListener,
) {

    val relevantTrackers = tracker.constraints.filter { it.isConstrained(workSpec) }
    val flows = relevantTrackers.map { it.track() }
    // The listener fires only when the combined state differs from the previous one.
    val flow = CombinedConstraintsFlow(flows.toList().toTypedArray()).distinctUntilChanged()

    flow.collect {
        listener.onConstraintChanged(workSpec, it)
    }
}
