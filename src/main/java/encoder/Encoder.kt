package encoder

import android.util.Range
import android.util.Size
import android.view.Surface
import app.dispatch3.Timebase
import app.dispatch4.MediaEncoder

class EncodeFailure(message: String?, cause: Throwable?) : Exception(message, cause)

interface EncoderListener {
    fun onFailure(failure: EncodeFailure)

    fun onEncodeStop()
}

/** Kind 1, the only one, tells the listener that encoding stopped. */
class ListenerTask(private val listener: EncoderListener, @JvmField val kind: Int) : Runnable {
    /**
     * Runs on whatever thread runs this task.
     */
    override fun run() = listener.onEncodeStop()
}

class CallbackPoster(@JvmField val encoder: MediaEncoder)

/** The input of an encoder that is fed through [surface]. */
class SurfaceInput(@JvmField val surface: Surface)

/** A data space: its color standard, transfer and range. */
class ColorSpace(@JvmField val standard: Int, @JvmField val transfer: Int, @JvmField val range: Int) {
    companion object {
        @JvmField
        val DEFAULT_SPACE = ColorSpace(0, 0, 0)

        /** BT.2020 with the HLG transfer, in full range. */
        @JvmField
        val TEN_BIT_SPACE = ColorSpace(6, 7, 1)
    }
}

/**
 * frameRate and captureFrameRate are separate values and are set independently.
 */
class VideoSettings(
    @JvmField val mimeType: String,
    @JvmField val profile: Int,
    @JvmField val timebase: Timebase,
    @JvmField val resolution: Size,
    @JvmField val colorFormat: Int,
    @JvmField val dataSpace: ColorSpace,
    @JvmField val frameRate: Int,
    @JvmField val captureFrameRate: Int,
    @JvmField val keyFrameInterval: Int,
    @JvmField val bitrate: Int
)

class VideoSettingsBuilder {
    @JvmField var mimeType = ""
    @JvmField var profile = -1
    @JvmField var timebase = Timebase.UPTIME
    @JvmField var resolution = Size(0, 0)
    @JvmField var colorFormat = 0
    @JvmField var dataSpace = ColorSpace.DEFAULT_SPACE
    @JvmField var frameRate = 0
    @JvmField var captureFrameRate = 0
    @JvmField var keyFrameInterval = 0
    @JvmField var bitrate = 0

    /**
     * Nothing is validated, so unset fields pass through with their defaults: 0, -1, an empty type
     * or a zero size.
     */
    fun build() = VideoSettings(
        mimeType, profile, timebase, resolution, colorFormat, dataSpace, frameRate, captureFrameRate, keyFrameInterval, bitrate
    )
}

/** The video part of a media spec: the bitrate, and the frame rates the recorder allows. */
class VideoSpec(@JvmField val bitrate: Int, @JvmField val frameRates: Range<Int>)
