package Y5

import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/** Kind 15, the only one: auto-exposure has converged, or found that the flash is needed. */
class ResultCondition(@JvmField val kind: Int) {
    /**
     * A result without an AE state gives null, which matches neither state, so this returns false.
     */
    fun matches(result: TotalCaptureResult): Boolean =
        result.get(CaptureResult.CONTROL_AE_STATE) in setOf(CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED)
}
