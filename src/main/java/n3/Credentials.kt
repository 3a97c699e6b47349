package n3

import G2.TokenResult
import I2.AppCheckInterop
import M2.AuthProvider
import M2.IdTokenListener
import app.auth.User

fun interface AppCheckTokenListener {
    fun onTokenChanged(result: TokenResult)
}

/** Gives requests the App Check token; [token] is the latest one heard of. */
class AppCheckCredentialsProvider {
    @JvmField
    var appCheck: AppCheckInterop? = null

    @JvmField
    @Volatile
    var token: TokenResult? = null

    @JvmField
    val tokenListener = AppCheckTokenListener { token = it }
}

/** Gives requests the signed-in user; [changeListener] hears when the user changes. */
class AuthCredentialsProvider(private val changeListener: (User) -> Unit) {
    @JvmField
    var authProvider: AuthProvider? = null

    @JvmField
    var currentUser = User(null)

    @JvmField
    val idTokenListener = IdTokenListener { updateUser() }

    @Synchronized
    fun updateUser() {
        // A null uid gives the signed-out user.
        val user = User(authProvider?.getUid())
        // The listener runs only when the user changes. Holding the lock means two concurrent
        // updates cannot both report the same change.
        if (user != currentUser) {
            currentUser = user
            changeListener(user)
        }
    }
}
