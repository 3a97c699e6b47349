package crashlytics

import core.AppInstance
import crashreport.CrashReporter

class CrashlyticsBridge {
    /**
     * Reads the flag from app's context, giving true when it was never set.
     */
    companion object {
        /** Collection is on unless it was turned off. */
        @JvmStatic
        fun isCollectionEnabled(bridge: CrashlyticsBridge, app: AppInstance): Boolean =
            CrashReporter.preferences(app.context).getBoolean(CrashReporter.KEY, true)
    }
}
