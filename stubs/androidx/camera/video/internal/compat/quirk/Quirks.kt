// Stands in for three CameraX device quirks. Each one is present on the devices that its load() names.
package androidx.camera.video.internal.compat.quirk

import android.os.Build

/** Codecs of these devices don't apply the default data space to 10-bit video. */
class MediaCodecDefaultDataSpaceQuirk {
    companion object {
        @JvmStatic
        fun load() = Build.MANUFACTURER.equals("samsung", ignoreCase = true)
    }
}

/** Stopping a codec after its input surface was removed crashes the media server of these devices. */
class StopCodecAfterSurfaceRemovalCrashMediaServerQuirk {
    companion object {
        @JvmStatic
        fun load() = Build.MANUFACTURER.equals("motorola", ignoreCase = true)
    }
}

/** The encoder's input surface must be deactivated before the encoder stops on these devices. */
class DeactivateEncoderSurfaceBeforeStopEncoderQuirk {
    companion object {
        @JvmStatic
        fun load() = Build.MANUFACTURER.equals("oppo", ignoreCase = true)
    }
}
