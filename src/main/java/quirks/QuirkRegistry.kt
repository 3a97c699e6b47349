package quirks

import androidx.camera.video.internal.compat.quirk.DeactivateEncoderSurfaceBeforeStopEncoderQuirk
import androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk
import androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk

/** The quirks of a device. */
class Quirks(private val quirks: List<Any>) {
    /**
     * Gives the first quirk that is an instance of type, so subclasses match too; null when none
     * does.
     */
    fun get(type: Class<*>): Any? = quirks.firstOrNull { type.isInstance(it) }
}

/**
 * DEVICE_QUIRKS is a getter, so each read, get() included, builds a new list and calls every
 * load() again.
 */
object QuirkRegistry {
    /** The quirks of this device, read from its build. */
    @JvmStatic
    val DEVICE_QUIRKS: Quirks
        get() = Quirks(
            listOfNotNull(
                MediaCodecDefaultDataSpaceQuirk().takeIf { MediaCodecDefaultDataSpaceQuirk.load() },
                StopCodecAfterSurfaceRemovalCrashMediaServerQuirk().takeIf { StopCodecAfterSurfaceRemovalCrashMediaServerQuirk.load() },
                DeactivateEncoderSurfaceBeforeStopEncoderQuirk().takeIf { DeactivateEncoderSurfaceBeforeStopEncoderQuirk.load() }
            )
        )

    /** The quirk of [type] if this device has it, else null. */
    fun get(type: Class<*>): Any? = DEVICE_QUIRKS.get(type)
}
