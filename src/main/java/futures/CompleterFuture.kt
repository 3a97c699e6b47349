package futures

import app.futures.Completer
import com.google.common.util.concurrent.ListenableFuture

/** The future of a completer. */
class CompleterFuture(completer: Completer) : ListenableFuture<Any?> by completer.future
