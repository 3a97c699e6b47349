package local

import async.AsyncQueue
import client.ClientProvider
import docs.StoreException

/** The local index engine of a client: automatic index creation and the indexes made so far. */
class IndexEngine(private val client: ClientProvider, @JvmField val queue: AsyncQueue) {
    /**
     * Volatile, so a change made on one thread is seen by others without a lock.
     */
    @JvmField
    @Volatile
    var autoIndexing = false

    @JvmField
    val indexes = ArrayList<Any?>()

    fun setAutoIndexing(enabled: Boolean) {
        autoIndexing = enabled
    }

    fun verifyRunning() = client.ensureActive()
}

/** Kind 3, the only one, deletes every index of the engine. */
class IndexTask(private val engine: IndexEngine, @JvmField val kind: Int) : Runnable {
    override fun run() {
        // Locks the list itself, so other users of indexes must lock on it too.
        synchronized(engine.indexes) { engine.indexes.clear() }
    }
}

fun interface EventListener {
    fun onEvent(value: Any?, error: StoreException?)
}

/** Passes events to [delegate] until muted. */
class MutableEventListener(@JvmField val delegate: EventListener) {
    /**
     * Volatile, so muting on one thread is seen by the thread that delivers events.
     */
    @JvmField
    @Volatile
    var muted = false
}
