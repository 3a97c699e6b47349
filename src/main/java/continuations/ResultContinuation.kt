package continuations

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Kind 11, the only one: succeeds with nothing when the task did, and fails with its exception otherwise. */
class ResultContinuation(@JvmField val kind: Int) : Continuation<Any?, Task<Any?>> {
    /**
     * The result is dropped; only success or the exception is passed on.
     */
    override fun then(task: Task<Any?>): Task<Any?> =
        if (task.isSuccessful) Tasks.forResult(null) else Tasks.forException(task.exception!!)
}
