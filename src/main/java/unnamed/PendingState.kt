package unnamed

/** A mutable flag shared between callbacks, such as "the fallback load already ran". */
class PendingState(@Volatile var value: Boolean)
