package handlers

import com.google.android.gms.tasks.Task
import messages.ResultCallback

/** Hands the outcome of tasks to result callbacks. */
class TaskResults {
    companion object {
        @JvmStatic
        fun forwardResult(task: Task<Any?>, callback: ResultCallback?) {
            if (task.isSuccessful) callback?.onSuccess(task.result) else callback?.onError(task.exception!!)
        }

        @JvmStatic
        fun forwardCompletion(task: Task<Any?>, callback: ResultCallback?) {
            if (task.isSuccessful) callback?.onSuccess(null) else callback?.onError(task.exception!!)
        }
    }
}
