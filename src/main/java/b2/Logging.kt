/*
 * Logs under tags prefixed "TRuntime."; debug text is formatted only when that tag is loggable at
 * DEBUG, while errors are always logged.
 */
package b2

import android.util.Log

object Logging {
    @JvmStatic
    fun tagFor(name: String) = "TRuntime.$name"

    @JvmStatic
    fun debug(value: String?, tag: String, format: String) {
        val name = tagFor(tag)
        if (Log.isLoggable(name, Log.DEBUG)) Log.d(name, String.format(format, value))
    }

    @JvmStatic
    fun error(t: Throwable, tag: String, message: String) {
        Log.e(tagFor(tag), message, t)
    }
}
