/*
 * Holds a state check that throws IllegalStateException with the message, plus camera identifier
 * and unavailability types.
 */
package app.core

object Checks {
    @JvmStatic
    fun checkState(condition: Boolean, message: String) {
        check(condition) { message }
    }
}

data class CameraIdentifier(val ids: List<String>, val extra: Any?)

class CameraUnavailableException(cause: Throwable) : Exception(cause)
