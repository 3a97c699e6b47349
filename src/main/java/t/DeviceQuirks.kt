package t

import android.os.Build
import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk

/** The quirks of this device, read from its brand and model. */
object DeviceQuirks {
    /**
     * Models are compared upper-cased and exactly, so the entries must be upper-case. The brand is
     * compared ignoring case.
     */
    private val EXTRA_CROPPING_MODELS = setOf("SM-T580", "SM-J710MN", "SM-A320FL", "SM-G570M", "SM-G610F", "SM-G610M")

    @JvmField
    val quirks = B0.Quirks(
        if ("samsung".equals(Build.BRAND, ignoreCase = true) && Build.MODEL.uppercase() in EXTRA_CROPPING_MODELS) listOf(ExtraCroppingQuirk()) else emptyList()
    )
}
