package unnamed

/** Joins its parts, in order, into one string. */
object ConcatUtil {
    @JvmStatic
    fun concat(vararg parts: String): String = parts.joinToString("")
}
