/*
 * PriorityCallback registers with the platform dispatcher at its priority and forwards back events
 * to its BackStack. The stack gives each event to the first enabled handler, or to the fallback.
 */
package T0

import app.backpress.BackCallbackHandler
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

class BackStack(private val fallback: Runnable?) {
    @JvmField
    val handlers = ArrayDeque<BackCallbackHandler>()

    var hasEnabledHandlers = false
        private set

    /**
     * Recompute after any enabled flag or deque change: onBackInvoked trusts this cached flag, and
     * a stale true makes first() throw.
     */
    fun updateState() {
        hasEnabledHandlers = handlers.any { it.isEnabled }
    }

    /** The newest enabled handler takes the back event; with none, the fallback runs. */
    fun onBackInvoked() {
        if (!hasEnabledHandlers) {
            fallback?.run()
        } else {
            handlers.first { it.isEnabled }.handleOnBackPressed()
        }
    }
}

class PriorityCallback(private val dispatcher: OnBackInvokedDispatcher, private val priority: Int) :
    OnBackInvokedCallback {
    private var stack: BackStack? = null

    fun register(stack: BackStack) {
        this.stack = stack
        dispatcher.registerOnBackInvokedCallback(priority, this)
    }

    override fun onBackInvoked() {
        // Before register runs, stack is null and events are ignored.
        stack?.onBackInvoked()
    }
}
