package firestoreplugin

import com.google.firebase.firestore.FirebaseFirestore
import core.AppInstance

/**
 * A data class, so the same app name and database id find the existing instance in getFirestore.
 */
data class PigeonApp(val appName: String, val databaseId: String)

/** Marks a Firestore instance as registered with the plugin for [app]. */
class FirestoreExtension(@JvmField val app: PigeonApp)

class FirestorePlugin {
    /** The event channels opened by this plugin, by name. */
    @JvmField
    val eventChannels = HashMap<String, Any>()

    /**
     * Drops only the channel references. The Firestore instances stay in INSTANCES.
     */
    fun clear() {
        eventChannels.clear()
    }

    companion object {
        @JvmField
        val INSTANCES = HashMap<FirebaseFirestore, FirestoreExtension>()

        /**
         * The same map object as INSTANCES, not a copy.
         */
        @JvmField
        val instanceCache = INSTANCES

        @JvmStatic
        fun instanceFor(app: PigeonApp): FirebaseFirestore = getFirestore(app)

        /** The instance of [app], made and registered on first use. */
        @JvmStatic
        fun getFirestore(app: PigeonApp): FirebaseFirestore = synchronized(INSTANCES) {
            // A linear scan by app, done under the INSTANCES lock so two callers can't create two
            // instances for one app.
            INSTANCES.entries.firstOrNull { it.value.app == app }?.key
                ?: FirebaseFirestore(AppInstance.getInstance(app.appName).context, app.databaseId, app.appName)
                    .also { INSTANCES[it] = FirestoreExtension(app) }
        }
    }
}
