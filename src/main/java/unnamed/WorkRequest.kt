package unnamed

import java.util.LinkedHashSet
import java.util.UUID

/** A request to run a worker: an id, its [WorkSpec] and its tags. */
open class WorkRequest(val id: UUID, val workSpec: WorkSpec, val tags: LinkedHashSet<String>) {

    abstract class Builder<B : Builder<B, W>, W : WorkRequest>(workerClass: Class<*>) {
        val id: UUID = UUID.randomUUID()
        /**
         * The spec's id is the request's UUID as text, so both always name the same work.
         */
        val workSpec = WorkSpec(id.toString(), workerClass.name)
        /**
         * Every request starts out tagged with its worker's class name.
         */
        val tags = LinkedHashSet<String>().apply { add(workerClass.name) }

        abstract fun build(): W
    }
}
