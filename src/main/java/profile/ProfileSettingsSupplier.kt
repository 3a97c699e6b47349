package profile

import android.util.Range
import android.util.Size
import app.dispatch3.Timebase
import camera.DynamicRangeInfo
import encoder.VideoSpec
import resolve.DefaultSettingsSupplier

/** Video settings for the encoder profile [profile]; kind 4 is the only one. */
class ProfileSettingsSupplier(
    mimeType: String,
    timebase: Timebase,
    videoSpec: VideoSpec,
    resolution: Size,
    profile: Int,
    dynamicRange: DynamicRangeInfo,
    frameRates: Range<Int>,
    @JvmField val kind: Int
) : DefaultSettingsSupplier(mimeType, timebase, videoSpec, resolution, dynamicRange, frameRates, profile)
