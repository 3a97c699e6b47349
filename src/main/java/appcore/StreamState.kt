package appcore

/** The state of an event stream; [pending] marks an event still to be sent. */
class StreamState {
    /**
     * Volatile, so a change made on one thread is seen by the sending thread.
     */
    @JvmField
    @Volatile
    var pending = false
}
