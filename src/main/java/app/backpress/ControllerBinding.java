/*
 * Boolean listener that, when constructed, wraps its owner and the index 29 in an IndexedAction,
 * builds a SubscriptionBuilder around it, registers itself on that builder and keeps the builder
 * as controller.
 */
package app.backpress;

import actions.IndexedAction;

import callbacks.BooleanListener;

import app.datastore.SubscriptionBuilder;

public final class ControllerBinding extends BooleanListener {
    public final OnBackDispatcher owner;
    public final SubscriptionBuilder controller;

    public ControllerBinding(final OnBackDispatcher owner) {
        this.owner = owner;

        final SubscriptionBuilder builder = new SubscriptionBuilder(
                new IndexedAction(owner, 29));
        builder.addListener(this);
        controller = builder;
    }

    @Override
    public final void onChanged(final boolean value) {
        this.owner.getClass();
        this.owner.getClass();
    }
}
