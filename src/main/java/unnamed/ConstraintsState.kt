package unnamed

/** Whether a constraint currently holds work back. */
sealed class ConstraintsState {
    object NotConstrained : ConstraintsState()

    /**
     * A data class, so two Constrained states with the same reason are equal and a repeat can be
     * told apart from a change.
     */
    data class Constrained(val reason: Int) : ConstraintsState()
}
