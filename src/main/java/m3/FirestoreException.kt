/*
 * An error code enum, and an exception carrying one, which mutation precondition checks throw.
 */
package m3

enum class FirestoreErrorCode { OK, CANCELLED, UNKNOWN, NOT_FOUND, ABORTED, FAILED_PRECONDITION, UNAVAILABLE, UNAUTHENTICATED }

class FirestoreException(message: String, @JvmField val code: FirestoreErrorCode) : Exception(message)
