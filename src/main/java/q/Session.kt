package q

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata

/** A capture session; [state] is its state code (named by EnumCodes.sessionStateName), changed only under [lock]. */
class CaptureSession(@JvmField val opener: SessionOpener) {
    @JvmField
    val lock = Any()

    /**
     * Starts at 1, which EnumCodes names UNINITIALIZED.
     */
    @JvmField
    var state = 1

    /** Finishes closing: the session is released. */
    fun finishClose() {
        // 8 is RELEASED.
        synchronized(lock) { state = 8 }
    }
}

/** Opens capture sessions until stop() stops it. */
class SessionOpener {
    /**
     * Volatile, so a stop from any thread is seen by the opener.
     */
    @Volatile
    var stopped = false
        private set

    fun stop() {
        stopped = true
    }
}

/** Helpers for int-coded enums, whose codes are 1-based ordinals. */
object EnumCodes {
    private val SESSION_STATES = arrayOf("UNINITIALIZED", "INITIALIZED", "GET_SURFACE", "OPENED", "OPENING", "CLOSED", "RELEASING", "RELEASED")

    @JvmStatic
    fun ordinal(code: Int) = code - 1

    @JvmStatic
    fun sessionStateName(code: Int) = SESSION_STATES.getOrNull(code - 1) ?: "null"

    @JvmStatic
    fun codeEquals(a: Int, b: Int) = a == b
}

object AeModes {
    /** [preferredAeMode] when the camera supports it, else "on" when supported, else "off". */
    @JvmStatic
    fun bestAeMode(characteristics: r.CameraCharacteristicsCompat, preferredAeMode: Int): Int {
        // A camera that lists no AE modes gets "off".
        val modes = characteristics.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) ?: return CameraMetadata.CONTROL_AE_MODE_OFF
        return when {
            preferredAeMode in modes -> preferredAeMode
            CameraMetadata.CONTROL_AE_MODE_ON in modes -> CameraMetadata.CONTROL_AE_MODE_ON
            else -> CameraMetadata.CONTROL_AE_MODE_OFF
        }
    }
}
