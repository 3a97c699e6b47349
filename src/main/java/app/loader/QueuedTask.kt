package app.loader

import app.capture.CaptureSession

/** Kind 17, the only one, processes the pending captures of its session. */
class QueuedTask(private val target: Any?, @JvmField val kind: Int) : Runnable {
    /**
     * A target of another type throws; the processor runs on the calling thread.
     */
    override fun run() = (target as CaptureSession).processor.process()
}
