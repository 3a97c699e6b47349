/*
 * Observes a Lifecycle and forwards its events to a LifecycleListener: ON_START and ON_STOP set
 * the listener's started flag to true or false, and ON_DESTROY releases the listener and
 * unregisters this observer; close also unregisters it.
 */
package app.backpress;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class LifecycleBinding implements LifecycleEventObserver, AutoCloseable {
    public final LifecycleListener listener;
    public final Lifecycle registry;

    public LifecycleBinding(LifecycleListener listener, OnBackDispatcher owner,
            Lifecycle registry) {
        this.listener = listener;
        this.registry = registry;
    }

    @Override
    public final void close() {
        registry.removeObserver(this);
    }

    @Override
    public final void onStateChanged(
            LifecycleOwner owner,
            Lifecycle.Event event) {
        final Lifecycle.Event onStart = Lifecycle.Event.ON_START;
        final LifecycleListener listener = this.listener;
        if (event == onStart) {
            listener.setStarted(true);
        }
        else if (event == Lifecycle.Event.ON_STOP) {
            listener.setStarted(false);
        }
        // Checked apart from start and stop; on destroy the observer removes itself, so the
        // released listener gets no later events.
        if (event == Lifecycle.Event.ON_DESTROY) {
            listener.release();
            registry.removeObserver(this);
        }
    }
}
