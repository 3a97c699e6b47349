/*
 * Forwards log calls to android.util.Log under the caller's tag.
 */
package logging

import android.util.Log

object Logger {
    /** Level 1 is debug; higher levels are warnings. */
    @JvmStatic
    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        // Levels other than 1, including zero and negative levels, log at WARN; the message is
        // built with String.format.
        Log.println(if (level == 1) Log.DEBUG else Log.WARN, tag, String.format(format, *args))
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun error(tag: String, message: String, t: Throwable) {
        Log.e(tag, message, t)
    }
}
