package y2

/** A Firebase error. */
open class FirebaseException(message: String?, cause: Throwable?) : Exception(message, cause)
