package remote

import async.AsyncQueue

enum class StreamState { Initial, Starting, Open, Healthy }

/** Delays between reconnection attempts: they double from [initialDelayMillis], until a reset. */
class Backoff(private val initialDelayMillis: Long) {
    @JvmField
    var currentDelayMillis = initialDelayMillis

    /**
     * Returns the current delay, then doubles it: 1000, 2000, 4000 ms. There is no upper bound,
     * and only reset() lowers it.
     */
    fun next() = currentDelayMillis.also { currentDelayMillis *= 2 }

    fun reset() {
        currentDelayMillis = initialDelayMillis
    }
}

open class RemoteStream(@JvmField val queue: AsyncQueue) {
    @JvmField
    var state = StreamState.Initial

    /**
     * The first retry waits one second.
     */
    @JvmField
    val backoff = Backoff(1000)

    /** The pending health check of an open stream. */
    @JvmField
    var healthCheck: Any? = null

    fun start() {
        state = StreamState.Starting
    }

    fun stop() {
        // Returns to Initial from any state, Healthy included.
        state = StreamState.Initial
    }

    companion object {
        @JvmField
        val HEALTH_CHECK_DELAY = 10_000L
    }
}

/** Kind 1, the only one: the health check of an open stream finds it healthy. */
class StreamTask(private val stream: RemoteStream, @JvmField val kind: Int) : Runnable {
    override fun run() {
        // The handle is cleared first so that a new check can be scheduled. Only an Open stream is
        // promoted, so a stream stopped or restarted in the meantime keeps its state.
        stream.healthCheck = null
        if (stream.state == StreamState.Open) stream.state = StreamState.Healthy
    }
}

class RequestSource(@JvmField val payload: x3.Datastore)

/** The online state: 0 unknown, 1 waiting for the backend's first answer, 2 online, 3 offline. */
class ConnectivityTracker {
    /**
     * Starts at 0, unknown.
     */
    @JvmField
    var state = 0

    /** The pending timeout of the wait for the backend's first answer. */
    @JvmField
    var timer: Any? = null

    fun log(message: String) {
        logging.Logger.warn("OnlineStateTracker", message)
    }

    fun setState(state: Int) {
        this.state = state
    }
}

class RemoteStore {
    @JvmField
    var networkEnabled = false

    /** The serial queue that the store's work runs on. */
    @JvmField
    val queue = AsyncQueue()

    private var shutDown = false

    @JvmField
    val stateTracker = ConnectivityTracker()

    @JvmField
    val writeStream = RemoteStream(queue)

    @JvmField
    val watchStream = RemoteStream(queue)

    fun startStreams() {
        networkEnabled = true
        writeStream.start()
        watchStream.start()
    }

    fun stopStreams() {
        writeStream.stop()
        watchStream.stop()
    }

    fun prepare() {
        // Throws IllegalStateException once shutdown() has run.
        check(!shutDown) { "The remote store has been shut down" }
    }

    /** Stops the network for good: later work is refused by [prepare]. */
    fun shutdown() {
        networkEnabled = false
        stopStreams()
        // Nothing resets shutDown, so every later enable fails in prepare().
        shutDown = true
    }
}

/** Kind 0 enables the network of a store that isn't shut down, and kind 1 shuts the store down. */
class RemoteStoreTask(private val store: RemoteStore, private val kind: Int) : Runnable {
    override fun run() {
        // Any kind other than 0 shuts the store down.
        if (kind == 0) {
            store.prepare()
            store.startStreams()
        } else {
            store.shutdown()
        }
    }
}
