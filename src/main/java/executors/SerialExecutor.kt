package executors

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Runs its queued tasks one at a time on [executor]. */
class SerialExecutor(@JvmField val executor: Executor) {
    /**
     * Tasks wait here in submission order. The queue accepts offers from any thread.
     */
    @JvmField
    val queue = ConcurrentLinkedQueue<Runnable>()

    @JvmField
    val running = AtomicBoolean()
}
