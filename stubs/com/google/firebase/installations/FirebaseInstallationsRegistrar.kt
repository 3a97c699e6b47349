// Stands in for Firebase Installations' component registrar; its component keeps the app it is made for.
package com.google.firebase.installations

import N2.ComponentContainer
import N2.ComponentKey
import core.AppInstance

class FirebaseInstallations(@JvmField val app: AppInstance)

object FirebaseInstallationsRegistrar {
    @JvmStatic
    fun createInstallations(container: ComponentContainer): Any = FirebaseInstallations(container.setOf(ComponentKey.of(AppInstance::class.java)).single() as AppInstance)
}
