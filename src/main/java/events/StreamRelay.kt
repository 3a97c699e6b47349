/*
 * Declares a one-method event sink and a relay that holds one.
 */
package events

fun interface EventSink {
    fun emit(event: String)
}

class StreamRelay(@JvmField val sink: EventSink)
