// Stands in for CameraX's core camera, image and metering types: they keep what they are made with.
package androidx.camera.core

import androidx.lifecycle.LiveData
import java.nio.ByteBuffer

class Camera(private val info: CameraInfo) {
    fun b(): CameraInfo = info
}

/** The camera's live camera state ([h]) and zoom state ([r]). */
class CameraInfo(private val cameraState: LiveData, private val zoomState: LiveData) {
    fun h(): LiveData = cameraState

    fun r(): LiveData = zoomState
}

class PlaneProxy(@JvmField val buffer: ByteBuffer, @JvmField val rowStride: Int, @JvmField val pixelStride: Int)

/** An image whose planes ([a]) can't be read once it is closed, which hands its buffer back. */
class ImageProxy(private val planes: Array<PlaneProxy>) : AutoCloseable {
    @Volatile
    private var closed = false

    fun a(): Array<PlaneProxy> {
        check(!closed) { "Image is already closed" }
        return planes
    }

    override fun close() {
        closed = true
    }
}

/** A point at [a], [b] in the 0–1 coordinates of the preview, with size [c]. */
class MeteringPoint(@JvmField val a: Float, @JvmField val b: Float, @JvmField val c: Float)

/** Makes metering points from coordinates in a preview of [width] × [height]. */
class MeteringPointFactory(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float, size: Float) = MeteringPoint(x / width, y / height, size)
}
