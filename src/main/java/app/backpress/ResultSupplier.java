/*
 * Supplier whose kind picks the result: kind 0 registers a new ResultCollector on the listeners of
 * the owner engine's channel and returns it, and any other kind returns an OnBackDispatcher that
 * flushes the owner through a kind-0 DeferredTaskRunnable.
 */
package app.backpress;

import callbacks.ResultCollector;

import functions.Supplier;

public final class ResultSupplier implements Supplier {
    public final int kind;
    public final EngineComponent owner;

    public ResultSupplier(EngineComponent owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                final ResultCollector resultCollector = new ResultCollector();
                this.owner.getEngine().getChannel().listeners.add(resultCollector);
                return resultCollector;

            default:
                return new OnBackDispatcher(new DeferredTaskRunnable(this.owner, 0));
        }
    }
}
