/*
 * Builds periodic work requests for SyncWorker, storing the interval and flex on the builder's
 * workSpec. The Builder constructor converts the interval from minutes to milliseconds and clamps
 * both durations. build rejects expedited work and otherwise wraps the builder's id, workSpec and
 * tags in a new request.
 */
package unnamed

import com.nortavia.app.SyncWorker
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.TimeUnit

class PeriodicWorkRequest internal constructor(
    id: UUID,
    workSpec: WorkSpec,
    tags: LinkedHashSet<String>,
) : WorkRequest(id, workSpec, tags) {

    class Builder : WorkRequest.Builder<PeriodicWorkRequest.Builder, PeriodicWorkRequest> {

        constructor(
            intervalDuration: Long,
        ) : super(SyncWorker::class.java) {
            // The interval is given in minutes; it is raised to at least 900000 ms, and the
            // flex (equal to the interval) is kept between 300000 ms and the interval.
            val intervalMillis = TimeUnit.MINUTES.toMillis(intervalDuration)
            if (intervalMillis < 900000L) {
                Logger.get().warning(WorkSpec.TAG, "Interval duration lesser than minimum allowed value; Changed to 900000")
            }
            val interval = intervalMillis.coerceAtLeast(900000L)
            // Example: 10 minutes gives 600000 ms, so interval and flex both become 900000; 30
            // minutes keeps 1800000 for both.
            val flex = intervalMillis.coerceAtLeast(900000L)
            if (interval < 900000L) {
                Logger.get().warning(WorkSpec.TAG, "Interval duration lesser than minimum allowed value; Changed to 900000")
            }
            super.workSpec.intervalDuration = interval.coerceAtLeast(900000L)
            if (flex < 300000L) {
                Logger.get().warning(WorkSpec.TAG, "Flex duration lesser than minimum allowed value; Changed to 300000")
            }
            if (flex > super.workSpec.intervalDuration) {
                Logger.get().warning(WorkSpec.TAG, "Flex duration greater than interval duration; Changed to $interval")
            }
            // The upper bound is the interval already stored, so flex cannot exceed it and here
            // ends equal to it.
            super.workSpec.flexDuration = flex.coerceIn(300000L, super.workSpec.intervalDuration)
        }

        override fun build(): PeriodicWorkRequest {
            // Expedited is checked only at build time, so a builder marked expedited throws here.
            if (super.workSpec.expedited) {
                throw IllegalArgumentException("PeriodicWorkRequests cannot be expedited")
            } else {
                return PeriodicWorkRequest(id, workSpec, tags)
            }
        }
    }

    companion object
}
