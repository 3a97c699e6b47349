package live

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorSource
import androidx.lifecycle.Observer
import collection.LinkedEntryMap

/** Live data merged from its sources, which it observes while it has active observers. */
class MergedLiveData : LiveData() {
    @JvmField
    val sources = LinkedEntryMap()

    override fun onActive() {
        // Walks the linked entries from the start. Each source wrapper is its own observer.
        var entry = sources.start
        while (entry != null) {
            val wrapped = entry.value as MediatorSource
            // observeForever ignores lifecycles, so the source stays observed until the wrapper is
            // removed from it.
            wrapped.source.observeForever(wrapped)
            entry = entry.next
        }
    }
}

/** Kind 0, the only one, makes each value of a source the merged data's value. */
data class SourceUpdate(private val merged: MergedLiveData, @JvmField val kind: Int) : Observer {
    /**
     * Every source value replaces the merged value. LiveData requires setValue to be called on the
     * main thread.
     */
    override fun onChanged(value: Any?) = merged.setValue(value)
}
