// Stands in for Firebase Authentication: a signed-in user is set here, and its ID token is the one it carries.
package com.google.firebase.auth

import authimpl.AuthUserImpl
import authmodel.TokenResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import core.AppInstance

class FirebaseAuthException(@JvmField val errorCode: String, message: String) : Exception(message)

class FirebaseAuth private constructor() {
    @JvmField
    @Volatile
    var currentUser: AuthUserImpl? = null

    /** Gets the ID token of [user], who must still be signed in. */
    fun i(user: AuthUserImpl, forceRefresh: Boolean): Task<Any?> =
        if (user !== currentUser) {
            Tasks.forException(FirebaseAuthException("ERROR_USER_TOKEN_EXPIRED", "The user is no longer signed in."))
        } else {
            Tasks.forResult(TokenResult(user.idToken, forceRefresh))
        }

    companion object {
        private val INSTANCES = HashMap<AppInstance, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: AppInstance): FirebaseAuth = synchronized(INSTANCES) { INSTANCES.getOrPut(app) { FirebaseAuth() } }
    }
}
