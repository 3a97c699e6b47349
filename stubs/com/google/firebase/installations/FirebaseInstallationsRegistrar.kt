// Stands in for Firebase Installations' component registrar; its component keeps the app it is made for.
package com.google.firebase.installations

import N2.t_2
import N2.v_2
import core.AppInstance

class FirebaseInstallations(@JvmField val app: AppInstance)

object FirebaseInstallationsRegistrar {
    @JvmStatic
    fun a(container: v_2): Any = FirebaseInstallations(container.e(t_2.a(AppInstance::class.java)).single() as AppInstance)
}
