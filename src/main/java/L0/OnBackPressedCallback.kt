/*
 * A base back-press callback; handleOnBackPressed does nothing unless a subclass overrides it.
 */
package L0

import app.backpress.BackCallbackHandler

open class OnBackPressedCallback {
    @JvmField
    val registeredHandlers = ArrayList<BackCallbackHandler>()

    @JvmField
    val lifecycleObservers = ArrayList<AutoCloseable>()

    open fun handleOnBackPressed() {}
}
