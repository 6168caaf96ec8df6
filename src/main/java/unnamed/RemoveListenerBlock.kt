/*
 * Serves as the awaitClose callback: under the tracker lock it removes one listener and stops
 * tracking once none remain.
 */
package unnamed

internal class RemoveListenerBlock<T : Any>(
    private val controller: Constraint<T>,
    private val listener: ConstraintListener<T>,
) : Function0<Unit> {

    override fun invoke() {
        synchronized(controller.tracker.lock) {
            if (controller.tracker.listeners.remove(listener) && controller.tracker.listeners.isEmpty()) {
                controller.tracker.stopTracking()
            }
        }
    }
}
