package q

import android.hardware.camera2.TotalCaptureResult
import app.futures.Completer
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/** Keeps the newest [capacity] images; the oldest is closed when a new one arrives. */
class ImageRingBuffer(private val capacity: Int) {
    @JvmField
    val images = ArrayDeque<AutoCloseable>()

    @Synchronized
    fun enqueue(image: AutoCloseable) {
        // At capacity the oldest image is closed before the new one goes in, so no more than
        // capacity images are held.
        if (images.size == capacity) images.removeFirst().close()
        images.addLast(image)
    }
}

class ZslControl(@JvmField val imageRingBuffer: ImageRingBuffer)

/** The auto-exposure control: it sends the pre-capture trigger to the camera through [submitter]. */
class AeController(private val submitter: D.CaptureSubmitter) {
    /** [completer] settles when the camera completes or fails the trigger request. */
    fun triggerPreCapture(completer: Completer) {
        // The trigger settles completer through a kind 0 callback.
        submitter.submit(CaptureCallback(0, completer))
    }
}

class PreCaptureSession(@JvmField val aeController: AeController)

class CaptureState {
    @JvmField
    var preCaptureTriggered = false
}

class PreCapture(@JvmField val captureSession: PreCaptureSession, @JvmField val state: CaptureState)

/** The flash: a capture may have turned on the torch, which [reset] turns off again. */
class FlashControl {
    @JvmField
    var torchOn = false

    fun reset() {
        // Only clears the flag.
        torchOn = false
    }
}

class PostCaptureCameraControl(@JvmField val flashControl: FlashControl)

class PostCapture(@JvmField val cameraControl: PostCaptureCameraControl)

/** Kind 0, the only one: the capture request settles [completer] when it completes or fails. */
class CaptureCallback(@JvmField val kind: Int, private val completer: Completer) {
    fun onCaptureCompleted() {
        // Completes with null, since the trigger yields no value.
        completer.set(null)
    }

    fun onCaptureFailed(error: Exception) {
        completer.setException(error)
    }
}

/** The request state under the name kind 22 gives it: DeferredTaskRunnable case 19 completes it once its request completes. */
class RequestCompleteListener : capture.RequestState(null)

/** A future and the completer-backed future inside it. */
class ResultFuture(@JvmField val delegate: ListenableFuture<*>)

/** Waits for a capture result that meets [condition]; the future completes with that result. */
class ResultHolder(private val condition: Y5.ResultCondition) {
    @JvmField
    var completer: Completer? = null

    @JvmField
    val future = ResultFuture(Q3.CallbackFutures.futureOf(app.dispatch4.TaskDispatcher(this, 14)))

    fun onCaptureResult(result: TotalCaptureResult) {
        // Results that don't match are ignored, as are results that arrive while completer is
        // null.
        if (condition.matches(result)) completer?.set(result)
    }
}

/** Feeds capture results, on [executor], to the holders listening. */
class PipelineCameraControl(@JvmField val executor: Executor) {
    @JvmField
    val listeners = java.util.concurrent.CopyOnWriteArraySet<ResultHolder>()

    fun addCaptureResultListener(holder: ResultHolder) {
        listeners.add(holder)
    }

    fun removeCaptureResultListener(holder: ResultHolder) {
        listeners.remove(holder)
    }

    fun onCaptureResult(result: TotalCaptureResult) {
        // Delivery runs on executor, not on the thread that received the result.
        executor.execute { listeners.forEach { it.onCaptureResult(result) } }
    }
}

class CapturePipeline(@JvmField val timeoutNanos: Long, @JvmField val scheduler: ScheduledExecutorService, @JvmField val cameraControl: PipelineCameraControl)

object ChannelReply {
    @JvmStatic
    fun decodeVersion(micros: Long) = s3.SnapshotVersion(micros)

    @JvmStatic
    fun decodeDocument(document: Q3.WireDocument, readTime: s3.SnapshotVersion): s3.Document {
        val key = model.DocumentKey(document.name)
        // A wire document without fields is a missing document at the read time.
        val fields = document.fields ?: return s3.Document.missing(key, readTime)
        // The update time becomes the document's version, kept separate from the read time.
        return s3.Document.found(key, s3.SnapshotVersion(document.updateTimeMicros), readTime, fields)
    }
}
