/*
 * Keeps one AppInstance per name in a shared synchronized map; lookups of an unknown name throw
 * IllegalStateException, and delete only flags the instance, which stays in the map.
 */
package core

import android.content.Context

/** An app registered under its name; a deleted app stays known by name. */
class AppInstance private constructor(@JvmField val context: Context, @JvmField val name: String) {
    private var deleted = false

    fun checkNotDeleted() {
        check(!deleted) { "FirebaseApp was deleted" }
    }

    fun delete() {
        // A second delete throws, just as later checkNotDeleted calls do.
        check(!deleted) { "FirebaseApp was deleted" }
        deleted = true
    }

    companion object {
        private val INSTANCES = HashMap<String, AppInstance>()

        /**
         * A repeat call with the same name returns the first instance and ignores the new context.
         */
        @JvmStatic
        fun initialize(context: Context, name: String): AppInstance =
            synchronized(INSTANCES) { INSTANCES.getOrPut(name) { AppInstance(context, name) } }

        @JvmStatic
        fun getInstance(name: String): AppInstance =
            synchronized(INSTANCES) { INSTANCES[name] } ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")

        @JvmStatic
        fun byName(name: String): AppInstance = getInstance(name)

        /**
         * Succeeds only after initialize was called with the name "[DEFAULT]".
         */
        @JvmStatic
        fun defaultInstance(): AppInstance = getInstance("[DEFAULT]")
    }
}
