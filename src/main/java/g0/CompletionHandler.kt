package g0

import app.futures.Completer

/** Given the completer of a new future, starts the work that completes it; gives a label of the work. */
fun interface CompletionHandler {
    fun handleCompletion(completer: Completer): Any?
}
