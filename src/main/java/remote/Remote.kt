package remote

import async.AsyncQueue

enum class StreamState { Initial, Starting }

open class RemoteStream {
    @JvmField
    var state = StreamState.Initial

    fun start() {
        state = StreamState.Starting
    }

    fun stop() {
        state = StreamState.Initial
    }
}

/** The online state: 0 unknown, 1 waiting for the backend's first answer, 2 online, 3 offline. */
class ConnectivityTracker {
    @JvmField
    var state = 0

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
    val writeStream = RemoteStream()

    @JvmField
    val watchStream = RemoteStream()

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
        check(!shutDown) { "The remote store has been shut down" }
    }

    /** Stops the network for good: later work is refused by [prepare]. */
    fun shutdown() {
        networkEnabled = false
        stopStreams()
        shutDown = true
    }
}

/** Kind 0 enables the network of the store and kind 1 shuts the store down. */
class RemoteStoreTask(private val store: RemoteStore, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) store.startStreams() else store.shutdown()
    }
}
