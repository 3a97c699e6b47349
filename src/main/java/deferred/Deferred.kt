package deferred

/** A dependency that becomes available later. */
fun interface DeferredProvider {
    fun get(): Any?
}

/**
 * Handlers get the provider itself and read it when they need the value.
 */
fun interface DeferredHandler {
    fun handle(provider: DeferredProvider)
}
