package y3

/**
 * A fun interface, so a Kotlin lambda can supply the value.
 */
fun interface ValueSupplier {
    fun get(): Any?
}

/** Marks a task whose completion is listened for. */
interface CompletionListener
