package gl

import app.dispatch3.DispatchRunnable
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/** A processor that renders on its own GL thread; [safeRunKind] is the DispatchRunnable kind of its guarded runs. */
abstract class GlThreadProcessor(private val safeRunKind: Int) {
    @JvmField
    val renderer = GlRenderer()

    @JvmField
    @Volatile
    var released = false

    /**
     * A single daemon thread keeps GL work in order and doesn't keep the process alive.
     */
    private val glExecutor = Executors.newSingleThreadExecutor { Thread(it, "GL Thread").apply { isDaemon = true } }

    /** Runs [task] on the GL thread, or [onFailure] once the processor is released or the thread refuses work. */
    fun executeSafely(task: Runnable, onFailure: Runnable): Any? {
        try {
            glExecutor.execute(DispatchRunnable(this, onFailure, task, safeRunKind))
        } catch (e: RejectedExecutionException) {
            onFailure.run()
        }
        return null
    }
}
