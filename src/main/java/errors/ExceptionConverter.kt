package errors

import m3.FirestoreException

/**
 * A code named NOT_FOUND becomes "not-found". A null exception, or any other kind, gives code
 * "unknown".
 */
object ExceptionConverter {
    /** The error reply of a failure: its code and message. */
    @JvmStatic
    fun convert(e: Exception?): Map<String, Any?> = mapOf(
        "code" to ((e as? FirestoreException)?.code?.name?.lowercase()?.replace('_', '-') ?: "unknown"),
        "message" to (e?.message ?: "An unknown error occurred")
    )
}
