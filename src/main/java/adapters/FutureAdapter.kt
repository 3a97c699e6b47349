package adapters

import app.futures.Completer
import com.google.common.util.concurrent.ListenableFuture
import g0.CompletionHandler

object FutureAdapter {
    /** A new future that [handler] completes; a handler that throws fails it. */
    @JvmStatic
    fun toFuture(handler: CompletionHandler): ListenableFuture<Any?> {
        val completer = Completer()
        try {
            // Runs synchronously on the caller's thread.
            handler.handleCompletion(completer)
        } catch (e: Exception) {
            // A handler that throws fails the returned future rather than the caller.
            completer.setException(e)
        }
        return completer.future
    }
}
