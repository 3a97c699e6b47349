package app.presence

import app.compat.CameraManagerWrapper
import app.core.CameraIdentifier
import java.util.concurrent.Executor

/** Publishes the cameras that are present, or the error that stopped listing them. */
class CameraPresenceSource(@JvmField val cameraManager: CameraManagerWrapper, @JvmField val executor: Executor) {
    @JvmField
    var cameras: List<CameraIdentifier>? = null

    @JvmField
    var error: Throwable? = null

    /**
     * Each publish replaces both fields, so an earlier error does not survive a later success.
     */
    fun publish(cameras: List<CameraIdentifier>?, error: Throwable?) {
        this.cameras = cameras
        this.error = error
    }
}
