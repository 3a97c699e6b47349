package listeners

/** The handler of an event stream; cancelling stops the stream and drops its registration. */
fun interface StreamHandler {
    fun onCancel()
}
