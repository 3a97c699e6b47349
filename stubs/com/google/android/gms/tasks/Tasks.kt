// Stands in for Google Play services' Tasks library (com.google.android.gms.tasks), which is published only as an
// Android archive. Tasks really complete, run their listeners on the given executor, chain, and await blocks.
package com.google.android.gms.tasks

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface Continuation<TResult, TContinuationResult> {
    @Throws(Exception::class)
    fun then(task: Task<TResult>): TContinuationResult
}

fun interface SuccessContinuation<TResult, TContinuationResult> {
    @Throws(Exception::class)
    fun then(result: TResult): Task<TContinuationResult>
}

/**
 * This Task has no cancelled state, unlike the Play services Task, which has isCanceled.
 */
@Suppress("UNCHECKED_CAST")
class Task<TResult> internal constructor() {
    private var complete = false
    private var value: Any? = null
    private var failure: Exception? = null
    private val actions = ArrayList<Runnable>()

    val isComplete: Boolean
        get() = synchronized(this) { complete }

    val isSuccessful: Boolean
        get() = synchronized(this) { complete && failure == null }

    val exception: Exception?
        get() = synchronized(this) { failure }

    /**
     * A failed task throws IllegalStateException wrapping its failure here, whereas Play services'
     * getResult throws RuntimeExecutionException.
     */
    val result: TResult
        get() = synchronized(this) {
            check(complete) { "Task is not yet complete" }
            failure?.let { throw IllegalStateException(it) }
            value as TResult
        }

    internal fun finish(result: Any?, e: Exception?): Boolean {
        val ready = synchronized(this) {
            if (complete) return false
            complete = true
            value = result
            failure = e
            ArrayList(actions).also { actions.clear() }
        }
        ready.forEach { it.run() }
        return true
    }

    /** Runs [action] on [executor] once the task completes, at once if it already has. */
    private fun whenComplete(executor: Executor, action: Runnable) {
        val run = Runnable { executor.execute(action) }
        synchronized(this) {
            if (!complete) {
                actions.add(run)
                return
            }
        }
        run.run()
    }

    private fun <R> mirror(source: Task<R>) {
        source.whenComplete(Runnable::run) { finish(source.value, source.failure) }
    }

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult> {
        whenComplete(executor) { listener.onComplete(this) }
        return this
    }

    fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TResult> {
        whenComplete(executor) { failure?.let(listener::onFailure) }
        return this
    }

    fun <R> continueWith(executor: Executor, continuation: Continuation<TResult, R>): Task<R> {
        val next = Task<R>()
        whenComplete(executor) {
            try {
                next.finish(continuation.then(this), null)
            } catch (e: Exception) {
                next.finish(null, e)
            }
        }
        return next
    }

    fun <R> continueWithTask(executor: Executor, continuation: Continuation<TResult, Task<R>>): Task<R> {
        val next = Task<R>()
        whenComplete(executor) {
            try {
                next.mirror(continuation.then(this))
            } catch (e: Exception) {
                next.finish(null, e)
            }
        }
        return next
    }

    fun <R> onSuccessTask(executor: Executor, continuation: SuccessContinuation<TResult, R>): Task<R> {
        val next = Task<R>()
        whenComplete(executor) {
            val cause = failure
            if (cause != null) {
                next.finish(null, cause)
            } else {
                try {
                    next.mirror(continuation.then(value as TResult))
                } catch (e: Exception) {
                    next.finish(null, e)
                }
            }
        }
        return next
    }

    internal fun await(): TResult {
        val latch = CountDownLatch(1)
        whenComplete(Runnable::run) { latch.countDown() }
        latch.await()
        failure?.let { throw ExecutionException(it) }
        return value as TResult
    }
}

class TaskCompletionSource<TResult> {
    val task = Task<TResult>()

    fun setResult(result: TResult?) {
        check(task.finish(result, null)) { "Task is already complete" }
    }

    fun setException(e: Exception) {
        check(task.finish(null, e)) { "Task is already complete" }
    }
}

object Tasks {
    /**
     * There is no main-thread check here, unlike Play services, whose Tasks.await throws
     * IllegalStateException when called on the main thread.
     */
    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class)
    fun <T> await(task: Task<T>): T = task.await()

    @JvmStatic
    fun <T> forResult(result: T?): Task<T> = Task<T>().also { it.finish(result, null) }

    @JvmStatic
    fun <T> forException(e: Exception): Task<T> = Task<T>().also { it.finish(null, e) }
}
