package helpers

import authimpl.AuthUserImpl
import bridge.UserRequest
import com.google.common.util.concurrent.FutureCallback
import com.google.firebase.auth.FirebaseAuth
import core.AppInstance
import gl.EncoderSession

/** Kind 17, the only one: a session whose configuration fails is released, and its ready future completes. */
class CallbackHelper(private val target: Any?, @JvmField val kind: Int) : FutureCallback<Any?> {
    override fun onSuccess(result: Any?) {
    }

    override fun onFailure(t: Throwable) {
        (target as EncoderSession).state = 5
        // Completes with null rather than an error, so ready waiters are released without a
        // failure.
        target.readyCompleter?.set(null)
    }

    companion object {
        /** The user signed in to the app of [request], if any. */
        @JvmStatic
        fun currentUser(request: UserRequest): AuthUserImpl? = FirebaseAuth.getInstance(AppInstance.byName(request.appName)).currentUser
    }
}
