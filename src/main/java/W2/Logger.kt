package W2

import android.util.Log

object Logger {
    @JvmStatic
    fun S(tag: String, message: String, t: Throwable?) {
        Log.w(tag, message, t)
    }

    @JvmStatic
    fun m(tag: String, message: String) {
        Log.d(tag, message)
    }
}
