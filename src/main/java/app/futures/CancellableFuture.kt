package app.futures

import com.google.common.util.concurrent.ListenableFuture

/** The future of a completer. */
class CancellableFuture(completer: Completer) : ListenableFuture<Any?> by completer.future
