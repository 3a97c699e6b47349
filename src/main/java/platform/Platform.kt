/*
 * A library's name and version, and a function that extracts a version string from a Context.
 */
package platform

import android.content.Context

data class LibraryVersion(val name: String, val version: String)

fun interface VersionExtractor {
    fun extract(context: Context): String
}
