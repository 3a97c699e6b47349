/*
 * Builds code-and-message auth errors, unwrapping an ExecutionException to its cause first.
 */
package errors

import com.google.firebase.auth.FirebaseAuthException
import java.util.concurrent.ExecutionException

class AuthError(@JvmField val code: String, @JvmField val message: String?)

object AuthErrors {
    @JvmStatic
    fun noUser() = AuthError("no-current-user", "No user currently signed in.")

    @JvmStatic
    fun fromException(e: Exception): AuthError {
        val cause = if (e is ExecutionException) e.cause ?: e else e
        // ERROR_INVALID_EMAIL becomes invalid-email; a cause that isn't a FirebaseAuthException
        // gives unknown.
        val code = (cause as? FirebaseAuthException)?.errorCode?.removePrefix("ERROR_")?.lowercase()?.replace('_', '-')
        return AuthError(code ?: "unknown", cause.message)
    }
}
