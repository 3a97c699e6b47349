/*
 * A named event with a payload, a sink that sends events, and a callback for success or error.
 */
package messages

class Event(@JvmField val name: String, @JvmField val payload: Any?)

fun interface EventSink {
    fun send(event: Event)
}

interface ResultCallback {
    fun onSuccess(result: Any?)

    fun onError(error: Exception)
}
