package app.events

/** A consumer of values; [delegate] is the sink downstream of it. */
abstract class ValueSink(@JvmField val delegate: Any?) {
    /**
     * The value may be null.
     */
    abstract fun accept(value: Any?)
}
