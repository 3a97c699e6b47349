/*
 * Checks OnBackDispatcher with a hand-made LifecycleOwner. A callback added for a destroyed owner
 * is dropped without creating the dispatcher. A live owner's handlers are stacked newest first and
 * enabled only while the owner is started. Adding the same callback again stacks nothing more.
 * Back events from the platform reach the newest enabled callback or, when no callback is
 * registered, the fallback passed to the constructor.
 */
package app.backpress

import L0.OnBackPressedCallback
import android.app.Activity
import android.window.WindowOnBackInvokedDispatcher
import androidx.lifecycle.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class OnBackDispatcherTest {
    private class Owner : LifecycleOwner {
        /**
         * createUnsafe skips the main-thread check, so the test sets states directly.
         */
        val registry = LifecycleRegistry.createUnsafe(this)
        override val lifecycle: Lifecycle
            get() = registry
    }

    @Test
    fun destroyedOwnerRegistersNothing() {
        val dispatcher = OnBackDispatcher(null)
        val owner = Owner()
        owner.registry.currentState = Lifecycle.State.CREATED
        // The owner passes through CREATED, because the registry cannot go from INITIALIZED
        // straight to DESTROYED.
        owner.registry.currentState = Lifecycle.State.DESTROYED
        val callback = OnBackPressedCallback()
        dispatcher.addCallback(callback, owner)
        assertTrue(callback.registeredHandlers.isEmpty())
        // The dropped call leaves the lazy dispatcher holder uncreated.
        assertFalse(dispatcher.dispatcherHolder.isInitialized())
    }

    @Test
    fun handlerFollowsOwnerLifecycle() {
        val dispatcher = OnBackDispatcher(null)
        val owner = Owner()
        owner.registry.currentState = Lifecycle.State.CREATED
        val older = OnBackPressedCallback()
        val newer = OnBackPressedCallback()
        dispatcher.addCallback(older, owner)
        dispatcher.addCallback(newer, owner)
        val stack = dispatcher.dispatcherImpl.queue.second
        val handler = newer.registeredHandlers.single()
        // Newest first: the handler of the callback added last heads the stack.
        assertEquals(listOf(handler, older.registeredHandlers.single()), stack.handlers.toList())
        // Handlers stay disabled while the owner is only CREATED.
        assertFalse(handler.isEnabled)

        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(handler.isEnabled)
        assertTrue(stack.hasEnabledHandlers)
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertFalse(stack.hasEnabledHandlers)
        // Destroy empties the stack, clears the handler's dispatcher and removes the observer.
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        assertTrue(stack.handlers.isEmpty())
        assertNull(handler.dispatcher)
        assertEquals(0, owner.registry.observerCount)
    }

    @Test
    fun repeatedRegistrationIsNotStackedAgain() {
        val dispatcher = OnBackDispatcher(null)
        val owner = Owner()
        val callback = OnBackPressedCallback()
        dispatcher.addCallback(callback, owner)
        dispatcher.addCallback(callback, owner)
        // After the second add, the handler stack and the queue's third collection each still hold
        // one entry.
        assertEquals(1, dispatcher.dispatcherImpl.queue.second.handlers.size)
        assertEquals(1, dispatcher.dispatcherImpl.queue.third.size)
    }

    @Test
    fun backEventReachesNewestEnabledCallback() {
        var fallbacks = 0
        val dispatcher = OnBackDispatcher { fallbacks++ }
        // Lets the shadow window accept OnBackInvokedCallbacks, which attachTo registers with the
        // platform.
        ShadowApplication.setEnableOnBackInvokedCallback(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertFalse(dispatcher.dispatcherHolder.isInitialized())
        dispatcher.attachTo(activity.onBackInvokedDispatcher)
        val slots = dispatcher.dispatcherImpl.queue.first
        val platform = activity.window.decorView.viewRootImpl.onBackInvokedDispatcher as WindowOnBackInvokedDispatcher
        // Slot 0 is registered at 1000000, the value of OnBackInvokedDispatcher.PRIORITY_OVERLAY,
        // and slot 1 at 0, its PRIORITY_DEFAULT.
        assertEquals(listOf(slots[0]), platform.mOnBackInvokedCallbacks[1000000])
        assertEquals(listOf(slots[1]), platform.mOnBackInvokedCallbacks[0])
        // With no callbacks added yet, the overlay slot falls through to the fallback once.
        slots[0]!!.onBackInvoked()
        assertEquals(1, fallbacks)
        val got = ArrayList<String>()
        val owner = Owner()
        owner.registry.currentState = Lifecycle.State.STARTED
        for (name in listOf("older", "newer")) {
            dispatcher.addCallback(object : OnBackPressedCallback() {
                override fun handleOnBackPressed() { got.add(name) }
            }, owner)
        }
        // Slot 1 reaches only the newest enabled callback; the older one and the fallback are not
        // called.
        slots[1]!!.onBackInvoked()
        assertEquals(listOf("newer"), got)
        assertEquals(1, fallbacks)
    }
}
