/*
 * Thread and state checks that throw IllegalStateException, a relay of an exception to a result
 * collector, and small types reporting whether YUV output is available or requested.
 */
package base

import android.os.Looper
import flutter.ResultCollector

object Support {
    @JvmStatic
    fun checkMainThread() {
        // Uses isCurrentThread on the main looper, so any other thread throws, even one without a
        // looper.
        check(Looper.getMainLooper().isCurrentThread) { "Not in application's main thread" }
    }

    @JvmStatic
    fun sendError(callback: ResultCollector, e: Exception) {
        callback.error(e)
    }
}

object Preconditions {
    @JvmStatic
    fun checkState(expression: Boolean, message: String) {
        check(expression) { message }
    }
}

class CameraState(@JvmField val yuvAvailable: Boolean)

fun interface CameraStateListener {
    fun onCameraStateChanged(state: CameraState)
}

class OutputConfig(private val yuvRequested: Boolean) {
    fun isYuvRequested(): Boolean = yuvRequested
}

class StreamRequest(@JvmField val outputConfig: OutputConfig)
