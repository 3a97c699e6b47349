package imaging

import D.ImageProxy

/** Takes images from [reader]; [latest] is the newest one taken. */
class ImageSource(private val reader: ImageProxy) {
    @JvmField
    var latest: AutoCloseable? = null

    fun poll() {
        reader.acquireLatestImage()?.let { image ->
            latest?.close()
            latest = image
        }
    }
}
