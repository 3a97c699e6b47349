package base

import android.os.Looper
import flutter.ResultCollector

object Support {
    @JvmStatic
    fun checkMainThread() {
        check(Looper.getMainLooper().isCurrentThread) { "Not in application's main thread" }
    }

    @JvmStatic
    fun sendError(callback: ResultCollector, e: Exception) {
        callback.error(e)
    }
}
