// Stands in for Firebase Analytics: its core keeps the user id that it is given instead of sending it anywhere.
package com.google.firebase.analytics

class AnalyticsCore {
    @JvmField
    @Volatile
    var userId: String? = null

    /** Sets the user id. */
    fun zzo(id: String?) {
        userId = id
    }
}

class FirebaseAnalytics {
    @JvmField
    val a = AnalyticsCore()
}
