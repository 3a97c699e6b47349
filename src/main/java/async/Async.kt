package async

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import app.backpress.DeferredTaskRunnable
import holders.ValueHolder

/** A future that follows [source]. */
@Suppress("UNCHECKED_CAST")
class ChainedFuture(private val source: ListenableFuture<*>) : ListenableFuture<Any?> by (source as ListenableFuture<Any?>) {
    /**
     * Reads straight from source, as every delegated member does.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun get(): Any? = source.get()
}

/** Runs callbacks on [delegate]. */
class CallbackExecutor(private val delegate: Executor) : Executor by delegate

enum class TimerId { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT }

/** A serial queue of work on its own thread. */
class AsyncQueue {
    /**
     * Set by the thread factory when the scheduler starts its thread. Reading it before any task
     * is queued throws.
     */
    private lateinit var thread: Thread

    /**
     * A daemon thread, so pending tasks never keep the process alive.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "AsyncQueue").apply { isDaemon = true; thread = this } }

    @JvmField
    val executor: Executor = scheduler

    /**
     * Runs [task] on the queue after [delayMillis]. The handle holds the task (first), its scheduled future (second,
     * cleared once it runs) and this queue (third).
     */
    fun schedule(timerId: TimerId, delayMillis: Long, task: Runnable): ValueHolder {
        // The handle is built before scheduling so the runnable can reach it. Its second slot is
        // null until schedule returns.
        val handle = ValueHolder(task, null, this)
        handle.second = scheduler.schedule(DeferredTaskRunnable(handle, 25), delayMillis, TimeUnit.MILLISECONDS)
        return handle
    }

    fun checkOnQueue() {
        // Compares by identity with the scheduler's own thread.
        check(Thread.currentThread() === thread) { "We are not on the queue thread" }
    }

    fun enqueue(task: Runnable): Task<Void?> = submit(task)

    /**
     * An Exception thrown by the task fails the returned task instead of reaching the executor. An
     * Error is not caught, and the task then never completes.
     */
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
