package app.tasks

import app.work.WorkState
import java.util.concurrent.FutureTask

/** Work scheduled for [task]; [state] follows whether it finished or was cancelled. */
class TaskHandle(@JvmField val task: Any?, work: Runnable) : FutureTask<Any?>(work, null) {
    @JvmField
    val state = WorkState()

    /**
     * Runs once the work ends; a failure counts as finished, not cancelled.
     */
    override fun done() {
        state.cancelled = isCancelled
        state.finished = !isCancelled
    }

    /**
     * Interrupts the work if it is running.
     */
    fun cancel() = cancel(true)
}
