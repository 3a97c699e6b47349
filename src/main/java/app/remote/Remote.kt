/*
 * Runs a fetch on an executor and exposes its outcome as a Task. A client holds a source and its
 * last value, and a request adds a failure listener.
 */
package app.remote

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Callable
import java.util.concurrent.Executor

/** Loads a value with [fetch] on [executor]. */
class RemoteSource(private val executor: Executor, private val fetch: Callable<Any?>) {
    fun load(): Task<Any?> {
        val source = TaskCompletionSource<Any?>()
        executor.execute {
            try {
                source.setResult(fetch.call())
            } catch (e: Exception) {
                // A thrown Exception fails the task instead of propagating.
                source.setException(e)
            }
        }
        // The task is returned before the fetch runs, so callers attach listeners to it.
        return source.task
    }
}

/** [active] is the last value loaded from [source]. */
class RemoteClient(@JvmField val source: RemoteSource, @JvmField val executor: Executor) {
    @JvmField
    var active: Any? = null
}

class FetchRequest(@JvmField val client: RemoteClient, @JvmField val executor: Executor, @JvmField val listener: OnFailureListener)
