package capture

import android.graphics.Bitmap
import app.futures.Completer
import callbacks.SaveCallbacks
import image.ImageHandle
import java.util.concurrent.Executor

interface ImageCallback {
    fun onCaptureSuccess(image: ImageHandle)

    fun onPostviewBitmap(bitmap: Bitmap)
}

class CaptureRequest(
    @JvmField val executor: Executor,
    @JvmField val callbacks: SaveCallbacks?,
    @JvmField val imageCallback: ImageCallback?
)

/** A capture in progress; [captureTracker] completes once its image is captured. */
class PendingCapture(@JvmField val request: CaptureRequest) {
    @JvmField
    val captureTracker = Completer()

    @JvmField
    var aborted = false

    var isComplete = false
        private set

    fun markComplete() {
        // A second markComplete throws IllegalStateException. The private setter makes this the
        // only way to set the flag.
        check(!isComplete) { "The capture is already complete" }
        isComplete = true
    }
}

class CaptureNode(@JvmField val pending: PendingCapture)

class CaptureQueue {
    @JvmField
    val inFlight = ArrayList<PendingCapture>()
}

/** Kind 0 hands the captured image, kind 1 the postview bitmap, to the request's image callback. */
class CaptureDelivery(private val request: CaptureRequest, private val payload: Any?, private val kind: Int) : Runnable {
    override fun run() {
        // A request without an image callback throws NullPointerException here.
        val callback = request.imageCallback!!
        // Any kind other than 0 is treated as a bitmap. A payload of the wrong type throws
        // ClassCastException.
        if (kind == 0) callback.onCaptureSuccess(payload as ImageHandle) else callback.onPostviewBitmap(payload as Bitmap)
    }
}

class CapturePipeline(@JvmField val processor: processing.SurfaceProcessor)

/** The image capture use case; [pipeline] is null until it is built. */
class CaptureUseCase {
    /**
     * Volatile, so a pipeline built on one thread is seen by the others.
     */
    @JvmField
    @Volatile
    var pipeline: CapturePipeline? = null
}
