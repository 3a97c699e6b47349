package remote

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
}
