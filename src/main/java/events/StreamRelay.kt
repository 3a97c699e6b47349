package events

interface EventSink {
    fun emit(event: String)
}

class StreamRelay(@JvmField val sink: EventSink)
