// Stands in for a Guava settable future under the name the callers use; the future work is Guava's own AbstractFuture.
package com.google.common.util.concurrent

import app.tasks.ListenerEntry
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

class F_2 : AbstractFuture<Any?>() {
    /** Takes on the outcome of [future], which is done. */
    fun setFromDone(future: ListenableFuture<*>) {
        try {
            set(Futures.getDone(future))
        } catch (e: ExecutionException) {
            setException(e.cause ?: e)
        } catch (e: CancellationException) {
            cancel(false)
        }
    }

    /** Runs one registered listener on its executor. */
    fun runListener(entry: ListenerEntry) {
        entry.executor.execute(entry.listener)
    }
}
