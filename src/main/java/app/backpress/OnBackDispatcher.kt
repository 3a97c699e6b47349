package app.backpress

import J3.DispatcherFactory

import L0.OnBackPressedCallback

import W2.Utils

import android.window.OnBackInvokedDispatcher

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import T0.BackStack
import T0.PriorityCallback

/** Manages back callbacks and routes them to the registered handlers. */
class OnBackDispatcher(@JvmField val onBackInvokedFallback: Runnable?) {

  /**
   * Holds the dispatcher implementation; the factory is given this instance, so the implementation
   * is built only on first access of dispatcherImpl.
   */
  @JvmField
  val dispatcherHolder = Utils.lazyHolder(DispatcherFactory(this, 1))

  /** The dispatcher implementation, created lazily on first use. */
  val dispatcherImpl: BackDispatcherImpl
    get() = dispatcherHolder.value as BackDispatcherImpl

  /**
   * Registers [callback] so that it receives back events, unless the lifecycle of [owner] is
   * already destroyed. The registration is tied to the lifecycle of [owner].
   *
   * @param callback callback to register
   * @param owner [LifecycleOwner] which controls when the callback should be invoked
   */
  fun addCallback(
    callback: OnBackPressedCallback,
    owner: LifecycleOwner
  ) {
    val lifecycle = owner.lifecycle
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
      return
    }
    // Each registration gets its own owner wrapper and handler, so one callback can be registered
    // for several owners.
    val ownerCallback = OwnerCallback(callback, owner)
    val handler = BackCallbackHandler(callback, ownerCallback)
    callback.registeredHandlers.add(handler)
    // The handler starts disabled; enabling is left to the lifecycle observer added below.
    handler.setEnabled(false)
    val queue = dispatcherImpl.queue
    // Only a handler that is not yet in the queue is pushed onto the back stack.
    if ((queue.third as LinkedHashSet<Any?>).add(handler)) {
      val backStack = queue.second as BackStack
      // A handler may sit in only one dispatcher at a time.
      if (handler.dispatcher != null) {
        throw IllegalArgumentException("Handler '$handler' is already registered with a dispatcher")
      }
      // Newer handlers go to the front, so the most recently added one is consulted first.
      backStack.handlers.addFirst(handler)
      handler.dispatcher = queue
      backStack.updateState()
    }
    val observer = LifecycleBinding(handler, this, lifecycle)
    lifecycle.addObserver(observer)
    callback.lifecycleObservers.add(observer)
  }

  /**
   * Registers back handlers on the given [dispatcher] with the priorities 0 and 1000000.
   */
  fun attachTo(dispatcher: OnBackInvokedDispatcher) {
    // Both priorities share the same platform dispatcher; the second argument is the queue slot,
    // so the 1000000 callback goes to slot 0.
    dispatcherImpl.queue.enqueue(PriorityCallback(dispatcher, 0), 1)
    dispatcherImpl.queue.enqueue(PriorityCallback(dispatcher, 1000000), 0)
  }
}
