package transaction

import app.backpress.DeferredTaskRunnable
import async.AsyncQueue
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import m3.FirestoreErrorCode
import m3.FirestoreException
import operations.RequestFunction
import remote.RequestSource

/**
 * Runs the attempts of a transaction on [asyncQueue]: each runs [function] on a fresh transaction over [source]'s
 * datastore. [resultSource] gets the outcome.
 */
class TransactionRunner(@JvmField val asyncQueue: AsyncQueue, @JvmField val source: RequestSource, @JvmField val function: RequestFunction) {
    @JvmField
    val resultSource = TaskCompletionSource<Any?>()

    /**
     * The first run counts too, so at most five attempts run in all.
     */
    private var attemptsLeft = 5

    fun run() = asyncQueue.executor.execute(DeferredTaskRunnable(this, 6))

    /** An attempt aborted by a concurrent write is run again while attempts are left; any other failure ends it. */
    fun onAttemptFailed(task: Task<Any?>) {
        val code = (task.exception as? FirestoreException)?.code
        // The count drops before the code is checked, so the fifth failure reaches 0 and ends the
        // run even when ABORTED.
        if (--attemptsLeft > 0 && code == FirestoreErrorCode.ABORTED) {
            run()
        } else {
            resultSource.setException(task.exception!!)
        }
    }
}
