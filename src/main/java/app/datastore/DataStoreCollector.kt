/*
 * Wraps a downstream FlowCollector and transforms every emitted value before passing it on, with
 * the branch fixed by the kind given at construction.
 */
package app.datastore

import kotlinx.coroutines.flow.FlowCollector
import preferences.Preferences

// Kind 0 unwraps DataStore states into their data; any other kind forwards the keys of the emitted preferences.
class DataStoreCollector(
    @JvmField val collector: FlowCollector<Any?>,
    @JvmField val kind: Int
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (kind == 0) {
            // A Final state rethrows its stored exception, and ReadException or UnInitialized
            // raise IllegalStateException, so only Data values reach the collector.
            when (val state = value as State) {
                is Final -> throw state.finalException
                is Data -> collector.emit(state.value)
                is ReadException, is UnInitialized -> throw IllegalStateException(
                    "This is a bug in DataStore. Please file a bug at: https://" +
                        "issuetracker.google.com/issues/new?component=907884&template=1466542"
                )
            }
        } else {
            val prefs = (value as Preferences).asMap()
            collector.emit(prefs.keys)
        }
    }
}
