package query.functions

import app.remote.FetchRequest
import app.remote.RemoteClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Work that is run later, with no argument and no result.
 */
fun interface PendingOperation {
    fun execute()
}

/** Kind 9 activates the loaded value on its RemoteClient; kind 10 reports a failed load to its FetchRequest. */
class TaskCallback(private val target: Any?, @JvmField val kind: Int) : SuccessContinuation<Any?, Any?>, OnFailureListener {
    /**
     * Makes the loaded value the client's active one, then passes the same value on to the next
     * step.
     */
    override fun then(result: Any?): Task<Any?> {
        (target as RemoteClient).active = result
        return Tasks.forResult(result)
    }

    override fun onFailure(e: Exception) = (target as FetchRequest).listener.onFailure(e)
}
