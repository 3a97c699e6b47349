package app.datastore

/** Suspend function that runs [block] and returns its result. */
class EditContinuation(@JvmField val block: SuspendAction) : suspend () -> Any? {
    /**
     * Any exception or cancellation from block propagates unchanged to the caller.
     */
    override suspend fun invoke(): Any? = block.invoke()
}
