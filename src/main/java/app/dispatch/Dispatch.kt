package app.dispatch

import eventstore.EventStore

/** Uploads stored events; [metricsStore] keeps the counts of dropped ones. */
class EventUploader(@JvmField val eventStore: EventStore, @JvmField val metricsStore: EventStore)

/** Kind 4, the only one, is the fallback of a GL task: the processor is released, so there is nothing to do. */
class DispatchTask(@JvmField val kind: Int) : Runnable {
    /**
     * Does nothing for any kind, so it may run any number of times.
     */
    override fun run() {
    }
}

class AggregateQuery(@JvmField val collectionPath: String, @JvmField val aggregates: List<String>)

class AggregateResult(@JvmField val query: AggregateQuery, @JvmField val data: Map<*, *>?)
