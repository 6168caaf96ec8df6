/*
 * Wraps a fixed SQL string as a query with no arguments, and provides a shared helper that binds
 * an array of values to a compiled statement, choosing each statement call by the value's Kotlin
 * type.
 */
package unnamed

import android.annotation.SuppressLint

/**
 * A [SqlQuery] with fixed SQL and no bind arguments.
 */
class SqlQueryBinding(
    private val sql: String
) : SqlQuery {

    override val argCount: Int
        get() = 0

    override fun getSql(): String {
        return sql
    }

    /**
     * Passing null makes the helper's safe call skip the loop, so no bind method on the statement
     * is called.
     */
    override fun bindTo(statement: SqlStatement) {
        bind(statement, null)
    }

    companion object {
        // Binds the args to the already compiled statement.
        @SuppressLint("SyntheticAccessor")
        fun bind(statement: SqlStatement, bindArgs: Array<out Any?>?) {
            // Statement indices start at 1, so element 0 binds at index 1; a null array binds
            // nothing.
            bindArgs?.forEachIndexed { index, arg ->
                bind(statement, index + 1, arg)
            }
        }

        private fun bind(statement: SqlStatement, index: Int, arg: Any?) {
            // Float widens to double; Int, Short and Byte widen to long; Boolean binds 1L or 0L.
            // Any other type throws IllegalArgumentException.
            return when (arg) {
                null -> statement.bindNull(index)
                is ByteArray -> statement.bindBlob(arg, index)
                is Float -> statement.bindDouble(arg.toDouble(), index)
                is Double -> statement.bindDouble(arg, index)
                is Long -> statement.bindLong(arg, index)
                is Int -> statement.bindLong(arg.toLong(), index)
                is Short -> statement.bindLong(arg.toLong(), index)
                is Byte -> statement.bindLong(arg.toLong(), index)
                is String -> statement.bindString(index, arg)
                is Boolean -> statement.bindLong(if (arg) 1L else 0L, index)
                else -> throw IllegalArgumentException(
                    "Cannot bind $arg at index $index Supported types: Null, ByteArray, Float, " +
                        "Double, Long, Int, Short, Byte, String"
                )
            }
        }
    }
}
