package app.futures

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

/** Completes its future once, with a value or a failure. */
class Completer {
    private val settable = SettableFuture.create<Any?>()

    @JvmField
    val future: ListenableFuture<Any?> = settable

    /**
     * Only the first completion counts; later calls return false and change nothing.
     */
    fun set(value: Any?): Boolean = settable.set(value)

    /**
     * Same as set.
     */
    fun complete(value: Any?): Boolean = set(value)

    fun setException(t: Throwable): Boolean = settable.setException(t)
}
