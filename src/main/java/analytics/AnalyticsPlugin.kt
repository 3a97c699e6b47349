package analytics

import com.google.firebase.analytics.FirebaseAnalytics

/** The analytics plugin; its instance is set when the plugin attaches. */
class AnalyticsPlugin {
    /**
     * Reading this before the plugin attaches throws UninitializedPropertyAccessException.
     */
    lateinit var analytics: FirebaseAnalytics
}
