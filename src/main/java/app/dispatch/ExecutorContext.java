/*
 * Holds an executor, an event store, a work scheduler and a sync guard in final fields, which
 * TaskRunner's code 0 reads to start a critical-section task.
 */
package app.dispatch;

import java.util.concurrent.Executor;

public final class ExecutorContext {
   public final WorkScheduler listener;
   public final app.persistence.EventStore callbacks;
   public final Executor executor;
   public final app.sync.SyncGuard scheduler;

   public ExecutorContext(Executor executor, app.persistence.EventStore callbacks, WorkScheduler listener, app.sync.SyncGuard scheduler) {
      this.executor = executor;
      this.callbacks = callbacks;
      this.listener = listener;
      this.scheduler = scheduler;
   }
}
