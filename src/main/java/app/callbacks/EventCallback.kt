package app.callbacks

import app.store.StoreEvent

interface EventCallback {
    fun onEvent(event: StoreEvent)
}
