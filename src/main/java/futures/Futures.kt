package futures

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

/** A future that has already failed with [cause]. */
class FailedFuture(cause: Throwable, @JvmField val kind: Int) : ListenableFuture<Any?> by Futures.immediateFailedFuture(cause)

object FutureUtils {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun addCallback(future: ListenableFuture<*>?, callback: FutureCallback<Any?>, executor: Executor) {
        // The cast only changes the static type. At run time the callback receives whatever the
        // future yields.
        Futures.addCallback(future as ListenableFuture<Any?>, callback, executor)
    }

    /** The same outcome, but cancelling the result leaves [future] running. */
    @JvmStatic
    fun shield(future: ListenableFuture<*>): ListenableFuture<*> = Futures.nonCancellationPropagating(future)
}

/** Starts work that completes [completer]'s future; gives a label of the work. */
fun interface Resolver {
    /**
     * The return value is a label. The outcome reaches the future only through the completer.
     */
    fun initRenderer(completer: app.futures.Completer): Any?
}
