package U3

import E4.FlutterError
import androidx.camera.core.PlaneProxy

object YuvConverter {
    /** The NV21 bytes of a YUV_420_888 image of [width] × [height] from its Y, U and V planes: every Y, then V and U interleaved. */
    @JvmStatic
    fun toNv21(width: Long, height: Long, planes: List<*>): ByteArray {
        if (planes.size != 3) throw FlutterError("INVALID_ARGUMENT", "A YUV_420_888 image has 3 planes, not ${planes.size}", planes.size)
        val (y, u, v) = planes.map { it as PlaneProxy }
        val w = width.toInt()
        val h = height.toInt()
        // Y takes w × h bytes and VU takes 2 × (w/2) × (h/2). For 640 × 480 that is 307,200 +
        // 153,600 = 460,800.
        val out = ByteArray(w * h + w / 2 * (h / 2) * 2)
        var n = 0
        for (row in 0 until h) for (col in 0 until w) out[n++] = y.at(row, col)
        for (row in 0 until h / 2) for (col in 0 until w / 2) {
            // V comes before U in each pair, as NV21 requires.
            out[n++] = v.at(row, col)
            out[n++] = u.at(row, col)
        }
        return out
    }

    /**
     * Offsets use the plane's strides, so padded rows and chroma samples spaced apart are read
     * correctly. An absolute get leaves the buffer position unchanged.
     */
    private fun PlaneProxy.at(row: Int, col: Int) = buffer.get(row * rowStride + col * pixelStride)
}
