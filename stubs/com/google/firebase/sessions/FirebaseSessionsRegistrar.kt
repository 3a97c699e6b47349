// Stands in for Firebase Sessions' component registrar; its components keep the app they are made for.
package com.google.firebase.sessions

import N2.ComponentContainer
import N2.ComponentKey
import core.AppInstance

class FirebaseSessions(@JvmField val app: AppInstance)

class SessionsSettings(@JvmField val app: AppInstance)

object FirebaseSessionsRegistrar {
    @JvmStatic
    fun createSettings(container: ComponentContainer): Any = SessionsSettings(app(container))

    @JvmStatic
    fun createSessions(container: ComponentContainer): Any = FirebaseSessions(app(container))

    private fun app(container: ComponentContainer) = container.setOf(ComponentKey.of(AppInstance::class.java)).single() as AppInstance
}
