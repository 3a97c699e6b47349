package listeners

/** The handler of an event stream; cancelling stops the stream and drops its registration. */
fun interface StreamHandler {
    fun onCancel()
}

/** The callback of a remote stream's events. */
class StreamCallback(@JvmField val stream: Any)
