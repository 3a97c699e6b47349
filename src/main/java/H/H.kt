package H

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

fun interface FutureFunction {
    fun apply(input: Any?): ListenableFuture<*>
}

/**
 * One shared instance serves every caller that needs a future already completed with null.
 */
object ImmediateFuture {
    /** A future that is already done, with null. */
    @JvmField
    val EMPTY: ListenableFuture<*> = Futures.immediateFuture(null)
}
