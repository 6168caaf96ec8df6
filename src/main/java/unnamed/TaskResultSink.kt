package unnamed

/** Takes the result of a task. */
interface TaskResultSink {
    /**
     * Untyped, so the result can be any object, such as a ProxyResultWrapper.
     */
    fun setResult(result: Any)
}
