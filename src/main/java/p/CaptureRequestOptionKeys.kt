package p

import android.hardware.camera2.CaptureRequest

/**
 * Joins a fixed prefix with the key's name. For example, CONTROL_AE_MODE gives
 * "camera2.captureRequest.option.android.control.aeMode".
 */
object CaptureRequestOptionKeys {
    /** The key under which capture request options keep the value of [key]. */
    @JvmStatic
    fun optionId(key: CaptureRequest.Key<*>): String = "camera2.captureRequest.option." + key.name
}
