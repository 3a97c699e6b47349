package transaction

import async.AsyncQueue
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/** Runs a transaction's attempts on [asyncQueue]; [resultSource] gets the outcome. */
class TransactionRunner(@JvmField val asyncQueue: AsyncQueue) {
    @JvmField
    val resultSource = TaskCompletionSource<Any?>()

    fun onAttemptFailed(task: Task<Any?>) {
        resultSource.setException(task.exception!!)
    }
}
