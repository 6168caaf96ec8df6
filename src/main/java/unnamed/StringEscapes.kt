package unnamed

/** Replaces every occurrence of [quote] with [escaped]. */
fun String.escapeQuotes(quote: String, escaped: String): String = replace(quote, escaped)
