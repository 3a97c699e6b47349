// Stands in for CameraX's core camera, image and metering types: they keep what they are made with.
package androidx.camera.core

import androidx.lifecycle.LiveData
import java.nio.ByteBuffer

class Camera(val cameraInfo: CameraInfo)

/** The camera's live camera state and zoom state. */
class CameraInfo(val cameraState: LiveData, val zoomState: LiveData)

class PlaneProxy(@JvmField val buffer: ByteBuffer, @JvmField val rowStride: Int, @JvmField val pixelStride: Int)

/** An image whose planes can't be read once it is closed, which hands its buffer back. */
class ImageProxy(private val planes: Array<PlaneProxy>) : AutoCloseable {
    @Volatile
    private var closed = false

    fun getPlanes(): Array<PlaneProxy> {
        check(!closed) { "Image is already closed" }
        return planes
    }

    /**
     * Only sets the flag, unlike CameraX, where close releases the image.
     */
    override fun close() {
        closed = true
    }
}

/** A point at [x], [y] in the 0–1 coordinates of the preview, with [size]. */
class MeteringPoint(@JvmField val x: Float, @JvmField val y: Float, @JvmField val size: Float)

/** Makes metering points from coordinates in a preview of [width] × [height]. */
class MeteringPointFactory(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float, size: Float) = MeteringPoint(x / width, y / height, size)
}
