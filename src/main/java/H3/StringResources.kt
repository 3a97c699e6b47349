package H3

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Looks up the string resources of [context] by name; made without one, it is the [shared] registrar. */
class StringResources(private val context: Context? = null) {
    /** The string named [key] in [locale] (a tag such as "fr-CA"; the context's own when null), or null without one. */
    fun getString(key: String, locale: String?): String? {
        // Only an instance made with a context may look strings up.
        var resources = context!!.resources
        if (locale != null) {
            val config = Configuration(resources.configuration)
            // Forms like "fr_CA" become "fr-CA", because forLanguageTag needs hyphens.
            config.setLocale(Locale.forLanguageTag(locale.replace('_', '-')))
            resources = context.createConfigurationContext(config).resources
        }
        val id = resources.getIdentifier(key, "string", context.packageName)
        // An id of 0 means no string resource has that name.
        return if (id == 0) null else resources.getString(id)
    }

    companion object {
        @JvmField
        @Volatile
        var shared: StringResources? = null
    }
}
