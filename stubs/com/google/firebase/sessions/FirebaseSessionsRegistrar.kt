// Stands in for Firebase Sessions' component registrar; its components keep the app they are made for.
package com.google.firebase.sessions

import N2.t_2
import N2.v_2
import core.AppInstance

class FirebaseSessions(@JvmField val app: AppInstance)

class SessionsSettings(@JvmField val app: AppInstance)

object FirebaseSessionsRegistrar {
    @JvmStatic
    fun a(container: v_2): Any = SessionsSettings(app(container))

    @JvmStatic
    fun b(container: v_2): Any = FirebaseSessions(app(container))

    private fun app(container: v_2) = container.e(t_2.a(AppInstance::class.java)).single() as AppInstance
}
