package app.backpress

import callbacks.ResultCollector

/** Delivers each result to every listener registered so far. */
class EngineChannel {
    @JvmField
    val listeners = java.util.concurrent.CopyOnWriteArrayList<ResultCollector>()

    fun deliver(result: Any?) {
        // CopyOnWriteArrayList iterates a snapshot, so a listener added during delivery misses the
        // current result.
        listeners.forEach { it.collect(result) }
    }
}

class Engine {
    private val channel = EngineChannel()

    fun getChannel() = channel
}

/** A component of the engine; its results wait in [pending] until it is flushed. */
class EngineComponent(private val engine: Engine) {
    @JvmField
    val pending = java.util.concurrent.ConcurrentLinkedQueue<Any?>()

    fun getEngine() = engine

    companion object {
        /** Delivers every pending result through the engine channel. */
        @JvmStatic
        fun flush(component: EngineComponent) {
            // ConcurrentLinkedQueue rejects null, so a null poll means the queue is empty. Results
            // queued during the flush are delivered too.
            while (true) component.engine.getChannel().deliver(component.pending.poll() ?: return)
        }
    }
}
