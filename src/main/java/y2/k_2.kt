package y2

/** A Firebase error. */
open class k_2(message: String?, cause: Throwable?) : Exception(message, cause)
