package unnamed

/** What a work request schedules: its worker and timing. */
class WorkSpec(val id: String, val workerClassName: String) {
    var intervalDuration: Long = 0L
    var flexDuration: Long = 0L
    var expedited: Boolean = false

    companion object {
        const val TAG = "WorkSpec"
    }
}
