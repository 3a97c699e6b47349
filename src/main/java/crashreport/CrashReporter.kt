/*
 * Stores the collection flag under KEY in a private shared-preferences file; getInstance makes a
 * new reporter on each call and throws until the default app is initialized.
 */
package crashreport

import android.content.Context
import core.AppInstance

/** Keeps the Crashlytics collection flag in the default app's preferences. */
class CrashReporter private constructor(private val context: Context) {
    fun setCollectionEnabled(enabled: Boolean) {
        // apply updates memory at once and writes to disk in the background.
        preferences(context).edit().putBoolean(KEY, enabled).apply()
    }

    companion object {
        const val KEY = "firebase_crashlytics_collection_enabled"

        @JvmStatic
        fun preferences(context: Context) = context.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE)

        @JvmStatic
        fun getInstance() = CrashReporter(AppInstance.defaultInstance().context)
    }
}
