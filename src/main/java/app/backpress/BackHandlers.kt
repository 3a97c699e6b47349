package app.backpress

import L0.OnBackPressedCallback
import T0.BackStack
import T0.PriorityCallback
import androidx.lifecycle.LifecycleOwner
import host.HostActivity

interface LifecycleListener {
    fun setStarted(started: Boolean)

    fun release()
}

/** One per registration of a callback for an owner; equal wrappers stand for the same registration. */
data class OwnerCallback(val callback: OnBackPressedCallback, val owner: LifecycleOwner)

/**
 * As data classes, handlers with equal callback and ownerCallback are equal, and remove takes out
 * the first equal one.
 */
data class BackCallbackHandler(val callback: OnBackPressedCallback, val ownerCallback: OwnerCallback) :
    LifecycleListener {
    @JvmField
    var dispatcher: BackQueue? = null

    private var enabled = false

    val isEnabled: Boolean
        get() = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        // The stack caches whether any handler is enabled, so every change must refresh it.
        dispatcher?.second?.updateState()
    }

    override fun setStarted(started: Boolean) = setEnabled(started)

    fun handleOnBackPressed() = callback.handleOnBackPressed()

    /** Leaves the back stack of the dispatcher it sits in. */
    override fun release() {
        // Without a dispatcher the handler was never added or is already released, so releasing
        // twice does nothing.
        val queue = dispatcher ?: return
        queue.third.remove(this)
        queue.second.handlers.remove(this)
        dispatcher = null
        // Refreshed after the removal, so a released handler that was enabled no longer counts.
        queue.second.updateState()
    }
}

/** Platform callbacks by slot (first), the back stack (second) and the handlers registered so far (third). */
class BackQueue(owner: OnBackDispatcher) {
    @JvmField
    val first = arrayOfNulls<PriorityCallback>(2)

    @JvmField
    val second = BackStack(owner.onBackInvokedFallback)

    @JvmField
    val third = LinkedHashSet<Any?>()

    fun enqueue(callback: PriorityCallback, slot: Int) {
        // slot must be 0 or 1. A later callback for the same slot replaces the earlier one in
        // first.
        first[slot] = callback
        callback.register(second)
    }
}

class BackDispatcherImpl(owner: OnBackDispatcher) {
    @JvmField
    val queue = BackQueue(owner)
}

object ViewUtils {
    @JvmStatic
    fun update(activity: HostActivity) {
        activity.window.decorView.invalidate()
    }
}
