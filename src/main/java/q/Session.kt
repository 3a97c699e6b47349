package q

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata

/** A capture session; [j] is its state code (named by EnumCodes.n), changed only under [a]. */
class CaptureSession(@JvmField val d: SessionOpener) {
    @JvmField
    val a = Any()

    @JvmField
    var j = 1

    /** Finishes closing: the session is released. */
    fun e() {
        synchronized(a) { j = 8 }
    }
}

/** Opens capture sessions until p() stops it. */
class SessionOpener {
    @Volatile
    var stopped = false
        private set

    fun p() {
        stopped = true
    }
}

/** Helpers for int-coded enums, whose codes are 1-based ordinals. */
object EnumCodes {
    private val SESSION_STATES = arrayOf("UNINITIALIZED", "INITIALIZED", "GET_SURFACE", "OPENED", "OPENING", "CLOSED", "RELEASING", "RELEASED")

    @JvmStatic
    fun l(code: Int) = code - 1

    @JvmStatic
    fun n(code: Int) = SESSION_STATES.getOrNull(code - 1) ?: "null"

    @JvmStatic
    fun b(a: Int, b: Int) = a == b
}

object AeModes {
    /** [preferredAeMode] when the camera supports it, else "on" when supported, else "off". */
    @JvmStatic
    fun u(characteristics: r.CameraCharacteristicsCompat, preferredAeMode: Int): Int {
        val modes = characteristics.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) ?: return CameraMetadata.CONTROL_AE_MODE_OFF
        return when {
            preferredAeMode in modes -> preferredAeMode
            CameraMetadata.CONTROL_AE_MODE_ON in modes -> CameraMetadata.CONTROL_AE_MODE_ON
            else -> CameraMetadata.CONTROL_AE_MODE_OFF
        }
    }
}
