package resolve

import android.util.Range
import android.util.Size
import app.dispatch3.Timebase
import camera.DynamicRangeInfo
import encoder.ColorSpace
import encoder.VideoSettings
import encoder.VideoSpec
import java.util.function.Supplier
import shared.MediaSpecData

class MimeInfo(@JvmField val mimeType: String, @JvmField val profile: Int?)

/**
 * profile is null when capabilities has no entry for the dynamic range.
 */
object MimeResolver {
    /** The spec's MIME type, with the encoder profile of the dynamic range when the device has one. */
    @JvmStatic
    fun resolve(spec: MediaSpecData, capabilities: Map<DynamicRangeInfo, Int>, dynamicRange: DynamicRangeInfo) =
        MimeInfo(spec.mimeType, capabilities[dynamicRange])
}

/** Video settings without an encoder profile (profile -1): the spec's bitrate, at the frame rate it allows. */
open class DefaultSettingsSupplier(
    private val mimeType: String,
    private val timebase: Timebase,
    private val videoSpec: VideoSpec,
    private val resolution: Size,
    private val dynamicRange: DynamicRangeInfo,
    private val frameRates: Range<Int>,
    private val profile: Int = -1
) : Supplier<VideoSettings> {
    override fun get(): VideoSettings {
        // Clamps the upper bound of frameRates to the spec's range: with frameRates 15..60 and a
        // spec of 24..30, the rate is 30.
        val frameRate = videoSpec.frameRates.clamp(frameRates.upper)
        return VideoSettings(
            mimeType, profile, timebase, resolution, COLOR_FORMAT_SURFACE, ColorSpace.DEFAULT_SPACE, frameRate, frameRate, 1,
            videoSpec.bitrate
        )
    }

    companion object {
        const val COLOR_FORMAT_SURFACE = 0x7F000789
    }
}
