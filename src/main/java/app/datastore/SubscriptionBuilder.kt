package app.datastore

import actions.IndexedAction
import callbacks.BooleanListener

class SubscriptionBuilder(@JvmField val action: IndexedAction) {
    @JvmField
    val listeners = ArrayList<BooleanListener>()

    private var value = false

    fun addListener(listener: BooleanListener) {
        listeners.add(listener)
    }

    /** Reports a change of the value to every listener. */
    fun setValue(value: Boolean) {
        if (value != this.value) {
            this.value = value
            listeners.forEach { it.onChanged(value) }
        }
    }
}
