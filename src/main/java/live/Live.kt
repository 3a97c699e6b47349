package live

import androidx.lifecycle.B_2
import androidx.lifecycle.C_2
import collection.LinkedEntryMap

/** Live data merged from its sources; [activeCount] is the number of its active observers. */
class MergedLiveData : B_2() {
    @JvmField
    val sources = LinkedEntryMap()

    @JvmField
    var activeCount = 0
}

/** Kind 0, the only one, makes each value of a source the merged data's value. */
class SourceUpdate(private val merged: MergedLiveData, @JvmField val kind: Int) : C_2 {
    override fun onChanged(value: Any?) = merged.setValue(value)
}
