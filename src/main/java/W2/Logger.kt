/*
 * Forwards warnings, with an optional throwable, and debug messages to Android's Log.
 */
package W2

import android.util.Log

object Logger {
    @JvmStatic
    fun warn(tag: String, message: String, t: Throwable?) {
        Log.w(tag, message, t)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
