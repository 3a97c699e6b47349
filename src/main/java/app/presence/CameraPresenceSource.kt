package app.presence

import app.compat.CameraManagerWrapper
import app.core.CameraIdentifier

/** Publishes the cameras that are present, or the error that stopped listing them. */
class CameraPresenceSource(@JvmField val cameraManager: CameraManagerWrapper) {
    @JvmField
    var cameras: List<CameraIdentifier>? = null

    @JvmField
    var error: Throwable? = null

    fun publish(cameras: List<CameraIdentifier>?, error: Throwable?) {
        this.cameras = cameras
        this.error = error
    }
}
