/*
 * Checks how a LifecycleBinding ties a back handler to a lifecycle. Start and stop enable and
 * disable the handler. Destroy removes the handler from its back queue, clears its dispatcher and
 * unregisters the observer. close() unregisters the binding early, so later events leave the
 * handler alone.
 */
package app.backpress

import L0.OnBackPressedCallback
import androidx.lifecycle.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleBindingTest {
    private val owner = object : LifecycleOwner {
        // createUnsafe skips the main-thread check, so the test can drive lifecycle events
        // directly.
        override val lifecycle: LifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    }
    private val callback = OnBackPressedCallback()
    private val handler = BackCallbackHandler(callback, OwnerCallback(callback, owner))
    private val binding = LifecycleBinding(handler, OnBackDispatcher(null), owner.lifecycle)

    @Test
    fun startAndStopSetStarted() {
        owner.lifecycle.addObserver(binding)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(handler.isEnabled)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertFalse(handler.isEnabled)
    }

    @Test
    fun destroyReleasesAndRemoves() {
        val queue = BackQueue(OnBackDispatcher(null))
        // The handler is put into the queue's stack and pointed at the queue by hand, so that
        // destroy has something to remove.
        queue.second.handlers.add(handler)
        handler.dispatcher = queue
        owner.lifecycle.addObserver(binding)
        // The registry must reach CREATED first, because it rejects moving from INITIALIZED
        // straight to DESTROYED.
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        assertTrue(queue.second.handlers.isEmpty())
        assertNull(handler.dispatcher)
        assertEquals(0, owner.lifecycle.observerCount)
    }

    @Test
    fun closeRemovesObserver() {
        owner.lifecycle.addObserver(binding)
        binding.close()
        assertEquals(0, owner.lifecycle.observerCount)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // After close, ON_START no longer reaches the binding, so the handler stays disabled.
        assertFalse(handler.isEnabled)
    }
}
