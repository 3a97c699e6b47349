package app.capture

import android.os.Handler
import app.tasks.TaskHandle
import java.util.concurrent.ConcurrentLinkedQueue

/** [handle] is the scheduled capture work, and [pendingTask] the task waiting for it. */
class CaptureScheduler(@JvmField val handle: TaskHandle?, @JvmField var pendingTask: Any?)

/** Hands each pending capture to [consumer], in order. */
class CaptureProcessor(private val consumer: (Any) -> Unit) {
    @JvmField
    val pending = ConcurrentLinkedQueue<Any>()

    fun process() {
        // Polls until the queue is empty, so captures queued during processing are handed over in
        // the same call.
        while (true) consumer(pending.poll() ?: return)
    }
}

/** Processes its captures on the thread of [queue]. */
class CaptureSession(@JvmField val queue: Handler, @JvmField val processor: CaptureProcessor)

/**
 * The capture is processed on the thread of the session's queue.
 */
class CaptureCallback(@JvmField val session: CaptureSession)
