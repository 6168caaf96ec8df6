/*
 * Turns each tracker state change into a ConstraintsState and offers it to the producer's channel
 * without suspending.
 */
package unnamed

import kotlinx.coroutines.channels.ProducerScope

internal class ConstraintListener<T : Any>(
    private val controller: Constraint<T>,
    private val producer: ProducerScope<ConstraintsState>,
) : TrackerListener<T> {
    override fun onStateChanged(value: T) {
        val state = if (controller.isConstrained(value)) {
            ConstraintsState.Constrained(controller.readState())
        } else {
            ConstraintsState.NotConstrained
        }
        // trySend never suspends and its result is ignored, so a state refused by a full or closed
        // channel is dropped.
        producer.channel.trySend(state)
    }
}
