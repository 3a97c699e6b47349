/*
 * Lists camera IDs through the platform manager, turning a camera access error into
 * CameraAccessFailure with the platform exception as its cause.
 */
package app.compat

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager

class CameraAccessFailure(cause: Throwable) : Exception(cause)

open class CameraManagerWrapper(private val manager: CameraManager) {
    open fun getCameraIdList(): Array<String> =
        try {
            manager.cameraIdList
        } catch (e: CameraAccessException) {
            throw CameraAccessFailure(e)
        }
}
