package D

import java.net.URL

/** A source of images, such as an image reader. */
interface ImageProxy {
    /** The newest image, dropping older ones; null when none is queued. */
    fun acquireLatestImage(): AutoCloseable?
}

fun interface ImageListener {
    /**
     * Called with a proxy that has images, but acquireLatestImage may still return null.
     */
    fun onImageReceived(imageProxy: ImageProxy)
}

fun interface CaptureSubmitter {
    fun submit(callback: q.CaptureCallback)
}

class TransportResponse(@JvmField val status: Int, @JvmField val redirect: URL?, @JvmField val nextRequestWaitMillis: Long)
