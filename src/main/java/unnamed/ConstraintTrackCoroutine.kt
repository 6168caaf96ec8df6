/*
 * Registers a ConstraintListener on the controller's tracker under the tracker lock, then suspends
 * until the producer closes, when RemoveListenerBlock unregisters it.
 */
package unnamed

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun <T : Any> ProducerScope<ConstraintsState>.trackConstraint(
    controller: Constraint<T>,
) {
    val listener = ConstraintListener(controller, this)
    synchronized(controller.tracker.lock) {
        if (controller.tracker.listeners.add(listener)) {
            // Only the first listener reads the initial state and starts tracking; later listeners
            // reuse the stored currentState.
            if (controller.tracker.listeners.size == 1) {
                controller.tracker.currentState = controller.tracker.readState()
                Logger.get().debug(TAG, "${controller.tracker::class.java.simpleName}: initial state = ${controller.tracker.currentState}")
                controller.tracker.startTracking()
            }
            // Each newly added listener emits the current state at once, so collectors get a value
            // without waiting for a change.
            listener.onStateChanged(controller.tracker.currentState)
        }
    }
    // Keeps the producer alive until it is closed or cancelled; the block then detaches this
    // listener.
    awaitClose(RemoveListenerBlock(controller, listener))
}
