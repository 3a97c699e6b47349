/*
 * A single-method callback that receives each StoreEvent passed in.
 */
package app.callbacks

import app.store.StoreEvent

fun interface EventCallback {
    fun onEvent(event: StoreEvent)
}
