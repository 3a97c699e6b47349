/*
 * A camera action's handle, with a volatile cancel flag that is visible across threads.
 */
package pending

class PendingCameraAction(@JvmField val handle: camera.CameraHandle) {
    @JvmField
    @Volatile
    var cancelled = false
}
