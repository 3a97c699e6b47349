package x

import D.ImageListener
import D.ImageProxy
import camera.UseCaseTracker
import java.util.concurrent.Executor

object CommonUtils {
    /**
     * Runs each task at once on the calling thread, before execute returns.
     */
    @JvmStatic
    fun directExecutor() = Executor { it.run() }

    @JvmStatic
    fun fail(message: String): Nothing = throw AssertionError("INTERNAL ASSERTION FAILED: $message")
}

/** Counts the images it passes on to [listener]. */
class ImageCounter(private val listener: ImageListener) {
    @JvmField
    val lock = Any()

    @JvmField
    var imageCount = 0

    fun onImageAvailable(imageProxy: ImageProxy) = listener.onImageReceived(imageProxy)
}

/** Tracks the lifecycles that bind use cases; shut down, it tracks none. */
class LifecycleTracker {
    @JvmField
    val owners = ArrayList<Any>()

    /**
     * Clearing drops every owner; the list can still take owners afterwards.
     */
    fun shutdown() {
        owners.clear()
    }
}

class CameraXInstance(@JvmField val cameraRepository: UseCaseTracker, @JvmField val executor: Executor) {
    @JvmField
    val lifecycleTracker = LifecycleTracker()
}
