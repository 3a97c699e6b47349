package async

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** A future that follows [source]. */
@Suppress("UNCHECKED_CAST")
class ChainedFuture(private val source: ListenableFuture<*>) : ListenableFuture<Any?> by (source as ListenableFuture<Any?>) {
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun get(): Any? = source.get()
}

/** Runs callbacks on [delegate]. */
class CallbackExecutor(private val delegate: Executor) : Executor by delegate

/** A serial queue of work on its own thread. */
class AsyncQueue {
    @JvmField
    val executor: Executor = Executors.newSingleThreadExecutor { Thread(it, "AsyncQueue").apply { isDaemon = true } }

    fun enqueue(task: Runnable): Task<Void?> = submit(task)

    fun submit(task: Runnable): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        executor.execute {
            try {
                task.run()
                source.setResult(null)
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}

fun interface AsyncFunction {
    fun apply(input: Any?): ListenableFuture<*>
}

object Futures {
    /** Follows [future]; cancelling the result cancels it. */
    @JvmStatic
    fun wrap(future: ListenableFuture<*>): ListenableFuture<*> = com.google.common.util.concurrent.Futures.transform(future, { it }, Runnable::run)
}

typealias ImmediateFuture = futures.FailedFuture
