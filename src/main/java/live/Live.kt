package live

import androidx.lifecycle.A_2
import androidx.lifecycle.B_2
import androidx.lifecycle.C_2
import collection.LinkedEntryMap

/** Live data merged from its sources, which it observes while it has active observers. */
class MergedLiveData : B_2() {
    @JvmField
    val sources = LinkedEntryMap()

    override fun onActive() {
        var entry = sources.start
        while (entry != null) {
            val wrapped = entry.value as A_2
            wrapped.source.f(wrapped)
            entry = entry.next
        }
    }
}

/** Kind 0, the only one, makes each value of a source the merged data's value. */
data class SourceUpdate(private val merged: MergedLiveData, @JvmField val kind: Int) : C_2 {
    override fun onChanged(value: Any?) = merged.setValue(value)
}
