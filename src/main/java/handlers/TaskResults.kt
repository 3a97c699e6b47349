package handlers

import com.google.android.gms.tasks.Task
import messages.ResultCallback

/** Hands the outcome of tasks to result callbacks. */
class TaskResults {
    companion object {
        @JvmStatic
        fun forwardResult(task: Task<Any?>, callback: ResultCallback?) {
            // A null callback drops the outcome. A failed task must carry an exception, or the !!
            // throws.
            if (task.isSuccessful) callback?.onSuccess(task.result) else callback?.onError(task.exception!!)
        }

        @JvmStatic
        fun forwardCompletion(task: Task<Any?>, callback: ResultCallback?) {
            // Passes null on success, so only completion is reported, not the value.
            if (task.isSuccessful) callback?.onSuccess(null) else callback?.onError(task.exception!!)
        }
    }
}

/** A handler in a chain: dispatching runs its [action]; [delegate] is the handler it hands over to. */
class LinkedHandler(@JvmField val delegate: LinkedHandler?, private val action: Runnable) {
    /**
     * Runs this handler's action only. The delegate is not called here.
     */
    fun dispatch() = action.run()
}
