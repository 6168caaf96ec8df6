package unnamed

/** A query: its SQL, how many arguments it binds, and the binding itself. */
interface SqlQuery {
    val argCount: Int

    fun getSql(): String

    /**
     * Binds each argument onto [statement], with indices starting at 1 as SqlStatement requires.
     */
    fun bindTo(statement: SqlStatement)
}
