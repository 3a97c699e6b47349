/*
 * Routes many unrelated background jobs through one Runnable: the kind code picks a branch, and
 * the payload is cast to whatever type that branch expects, so a payload of the wrong type for its
 * kind fails with ClassCastException. Several branches schedule or submit a fresh instance with
 * the same payload and kind, which makes index backfill and garbage collection recur and lets a
 * serial executor keep draining its queue. Other branches close camera resources, complete a
 * pending completer, process a held frame, mark a remote stream open, handle a connectivity
 * timeout or rethrow an internal error.
 */
package app.backpress;

import scheduling.GarbageCollectionScheduler;

import pending.PendingCameraAction;

import android.database.Cursor;
import android.hardware.camera2.CameraDevice;

import dispatch.DeferredAction;

import com.google.android.gms.tasks.Task;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dispatch.CallbackAdapter;

import app.bridge.DelegateHolder;

import app.dispatch4.TaskDispatcher;

import app.datastore.SubscriptionBuilder;

import support.Placeholder;

import org.apache.tika.parser.external.ExternalParser;

import core.Transaction;

import camera.CameraController;
import camera.CameraHandle;
import camera.CaptureBuffer;
import camera.CaptureSession;
import camera.TaggedCallable;

import local.CollectionResults;
import local.CollectionSettings;
import local.DocumentStore;
import local.GarbageCollector;
import r3.IndexBackfiller;
import local.LocalDatabase;
import local.MutationQueue;
import local.OverlayCache;
import local.RowCallback;

import core.Frame;
import core.FrameQueue;
import core.Pipeline;
import core.StateChecks;

import remote.ConnectivityTracker;
import remote.RemoteStream;
import remote.RequestSource;
import remote.StreamState;
import remote.StreamTask;

import async.AsyncQueue;
import async.TimerId;

import app.auth.User;

import availability.AvailabilityForwarder;

import capture.RequestState;

import checks.Verifier;

import common.Holder;

import app.futures.Completer;

import embedding.EngineLoader;

import executors.SerialExecutor;

import handlers.LinkedHandler;

import holders.ValueHolder;

import imaging.ImageSource;

import listeners.StreamCallback;

import logging.Logger;

import mutation.Batch;

import operations.RequestFunction;

import startup.StartupTask;

// Runs one of several deferred actions on the payload, chosen by kind.
public final class DeferredTaskRunnable implements Runnable {
    /**
     * Picks the branch in run: 0 to 24 each have their own case, and any other value falls to the
     * default branch.
     */
    public final int kind;
    /**
     * Object the chosen branch works on; its required runtime type depends entirely on kind.
     */
    public final Object payload;

    public DeferredTaskRunnable(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                EngineComponent.flush((EngineComponent) this.payload);
                return;
            case 1:
                ((DeferredAction) this.payload).perform();
                return;
            case 2:
                ((io.flutter.plugin.platform.PlatformViewsController) this.payload).setHardwareRendering(false);
                return;
            case 3:
                ((Placeholder) this.payload).getClass();
                return;
            case 4:
                ((LinkedHandler) ((LinkedHandler) this.payload).delegate).dispatch();
                return;
            case 5:
                ExternalParser.drain((InputStream) this.payload);
                return;
            case 6:
                // Builds a Transaction from the source's payload and applies the holder's function
                // to it to get a Task. A completion callback that receives both the holder and the
                // request is then attached on the async queue's executor.
                transaction.TransactionRunner holder = (transaction.TransactionRunner) this.payload;
                RequestSource source = (RequestSource) holder.source;
                source.getClass();
                Transaction request = new Transaction(source.payload);
                ((Task) ((RequestFunction) holder.function).apply(request)).addOnCompleteListener(((AsyncQueue) holder.asyncQueue).executor, new CallbackAdapter(27, holder, request));
                return;
                
            case 7:
                ((CameraDevice) this.payload).close();
                return;
            case 8:
                PendingCameraAction action = (PendingCameraAction) this.payload;
                // A cancelled action returns at once and leaves the camera session untouched.
                if (action.cancelled) {
                    return;
                }
                // The verify call is given whether the session state is 7 or 8, so this branch
                // expects the session to be in one of those two states.
                Verifier.verify(null, ((CameraHandle) action.handle).session.state == 8 || ((CameraHandle) action.handle).session.state == 7);
                // An active handle finishes its session and an inactive one restarts it; both
                // calls pass true.
                if (((CameraHandle) action.handle).isActive()) {
                    ((CameraHandle) action.handle).session.finish(true);
                }
                else {
                    ((CameraHandle) action.handle).session.restart(true);
                }
                return;
            case 9:
                ((CameraController) this.payload).tracker.refresh();
                return;
            case 10:
                ((ImageSource) this.payload).poll();
                return;
            case 11:
                final CaptureBuffer buffer = (CaptureBuffer) this.payload;
                synchronized (buffer.lock) {
                    if (!buffer.pending.isEmpty()) {
                        try {
                            // Flushing and clearing both happen under the buffer lock, and the
                            // finally clears pending even if flush throws, so the same entries are
                            // not flushed a second time.
                            buffer.flush(buffer.pending);
                        }
                        finally {
                            buffer.pending.clear();
                        }
                    }
                }
                return;
            case 12:
                // Walks the sessions in insertion order, since the payload is a LinkedHashSet, and
                // notifies each one that it has finished.
                final Iterator<CaptureSession> iterator = ((LinkedHashSet<CaptureSession>) this.payload).iterator();
                while (iterator.hasNext()) {
                    final CaptureSession session = iterator.next();
                    session.getClass();
                    session.notifyFinished(session);
                }
                return;
                
            case 13:
                final SerialExecutor serialExecutor = (SerialExecutor) this.payload;
                final Executor executor = serialExecutor.executor;
                final ConcurrentLinkedQueue<Runnable> queue = serialExecutor.queue;
                final AtomicBoolean running = serialExecutor.running;
                // Only one drain pass runs at a time: compareAndSet succeeds only while no other
                // pass holds the flag, and a losing call returns without polling the queue.
                if (running.compareAndSet(false, true)) {
                    try {
                        // At most one queued task runs per pass; a null poll means the queue
                        // emptied in the meantime.
                        final Runnable runnable = queue.poll();
                        if (runnable != null) {
                            runnable.run();
                        }
                        return;
                    }
                    finally {
                        // The flag is cleared before the queue is checked so the follow-up pass
                        // can take it. If tasks remain, another kind-13 runnable goes to the
                        // executor, so three queued tasks take three separate passes.
                        running.set(false);
                        if (!queue.isEmpty()) {
                            executor.execute(new DeferredTaskRunnable(serialExecutor, 13));
                        }
                    }
                }
                return;
            case 14:
                ((AvailabilityForwarder) this.payload).callback.onCameraAccessPrioritiesChanged();
                return;
            case 15:
                final ValueHolder backfillState = (ValueHolder) this.payload;
                final IndexBackfiller backfiller = (IndexBackfiller) backfillState.third;
                // Runs the backfill inside a persistence transaction named "Backfill Indexes" and
                // logs the Integer it returns as the count of documents written.
                final Object[] array = { (Integer) backfiller.persistence.runTransaction("Backfill Indexes", new TaskDispatcher(backfiller, 18)) };
                array[0].getClass();
                Logger.log(1, "IndexBackfiller", "Documents written: %s", array);
                final long backfillDelay = IndexBackfiller.BACKFILL_INTERVAL;
                // Schedules this same job again on the async queue after BACKFILL_INTERVAL and
                // stores the returned handle in first.
                backfillState.first = ((AsyncQueue) backfillState.second).schedule(TimerId.INDEX_BACKFILL, backfillDelay, new DeferredTaskRunnable(backfillState, 15));
                return;
            case 16:
                final GarbageCollectionScheduler scheduler = (GarbageCollectionScheduler) this.payload;
                final GarbageCollector collector = (GarbageCollector) scheduler.collector;
                final CollectionSettings settings = (CollectionSettings) scheduler.settings;
                // Runs collection in a transaction using the scheduler's settings, marks the
                // scheduler as started, then schedules the next run after CollectionSettings.DELAY
                // and keeps its handle in task.
                final CollectionResults results = (CollectionResults) collector.persistence.runTransaction("Collect garbage", new TaggedCallable(6, collector, settings));
                scheduler.started = true;
                final long gcDelay = CollectionSettings.DELAY;
                scheduler.task = ((AsyncQueue) scheduler.queue).schedule(TimerId.GARBAGE_COLLECTION, gcDelay, new DeferredTaskRunnable(scheduler, 16));
                return;
                
            case 17:
                final DelegateHolder delegateHolder = (DelegateHolder) this.payload;
                final Boolean[] array2 = { false };
                final LocalDatabase database = (LocalDatabase) delegateHolder.target;
                // array2 is a one-element flag handed to the row callback for each migration row;
                // the overlay rebuild below runs only if the flag ends up true.
                database.query("SELECT migration_name FROM data_migrations").forEach(new RowCallback(array2, 1));
                if (array2[0]) {
                    final HashSet<String> set = new HashSet<String>();
                    // Gathers every user id that has queued mutations; the HashSet drops repeated
                    // ids.
                    final Cursor cursor = database.query("SELECT DISTINCT uid FROM mutation_queues").open();
                    try {
                        while (cursor.moveToNext()) {
                            set.add(cursor.getString(0));
                        }
                    }
                    catch (final Throwable exception) {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            }
                            catch (final Throwable suppressed) {
                                exception.addSuppressed(suppressed);
                            }
                        }
                        throw exception;
                    }
                    cursor.close();
                    final DocumentStore documentStore = database.documentStore;
                    final Iterator<String> iterator2 = set.iterator();
                    while (iterator2.hasNext()) {
                        // For each user, collects the document keys touched by every batch in that
                        // user's mutation queue, fetches those documents, and passes them to a
                        // SubscriptionBuilder built from the store, queue, overlay cache and
                        // index.
                        final User user = new User((String)iterator2.next());
                        final MutationQueue mutationQueue = database.queueFor(user, database.indexFor(user));
                        final Set set2 = new HashSet<>();
                        for (final Object batch : (ArrayList) ((Holder) mutationQueue).toList()) {
                            set2.addAll(((Batch) batch).keys());
                        }
                        final OverlayCache overlayCache = database.cacheFor(user);
                        new SubscriptionBuilder(documentStore, mutationQueue, overlayCache, database.indexFor(user), 27).process(documentStore.getAll(set2));
                    }
                    // Removes the BUILD_OVERLAYS migration row only after every user has been
                    // processed.
                    database.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS");
                    return;
                }
                return;
            case 18:
                ((FlutterJNI) ((EngineLoader) ((StartupTask) this.payload).loader).jni).prefetchDefaultFontManager();
                return;
            case 19:
                final RequestState requestState = (RequestState) this.payload;
                final Completer completer = requestState.completer;
                // Completes the stored completer with null, then clears the field, so a later run
                // of this branch finds null and does nothing.
                if (completer != null) {
                    completer.complete(null);
                    requestState.completer = null;
                    return;
                }
                return;
                
            case 20:
                final FrameQueue frameQueue = (FrameQueue) this.payload;
                // pendingTask is cleared and pendingFrame is taken and nulled under the lock
                // before processing, so a repeated run finds no frame and does nothing.
                synchronized (frameQueue.lock) {
                    frameQueue.pendingTask = null;
                    final Frame frame = frameQueue.pendingFrame;
                    if (frame != null) {
                        frameQueue.pendingFrame = null;
                        frameQueue.process(frame);
                    }
                }
                return;
            case 21:
                ((Pipeline) this.payload).refresh();
                return;
            case 22:
                final RemoteStream stream = (RemoteStream) ((StreamCallback) this.payload).stream;
                final Object[] array3 = {null};
                final String simpleName = stream.getClass().getSimpleName();
                // The identity hash is logged in hex through %x so that separate stream instances
                // can be told apart in the log.
                array3[0] = System.identityHashCode(stream);
                Logger.log(1, simpleName, "(%x) Stream is open", array3);
                // Marks the stream open and resets its backoff; a health-check timeout is
                // scheduled after HEALTH_CHECK_DELAY only when none is already pending.
                stream.state = StreamState.Open;
                stream.backoff.reset();
                if (stream.healthCheck == null) {
                    stream.healthCheck = stream.queue.schedule(TimerId.HEALTH_CHECK_TIMEOUT, RemoteStream.HEALTH_CHECK_DELAY, new StreamTask(stream, 1));
                    return;
                }
                return;
                
            case 23:
                final ConnectivityTracker tracker = (ConnectivityTracker) this.payload;
                // The timer field is cleared because this is that timer's own callback firing. The
                // check then expects state 1, and the tracker moves to state 3.
                tracker.timer = null;
                StateChecks.checkState(tracker.state == 1, "Timer should be canceled if we transitioned to a different state.");
                final Locale locale = Locale.ENGLISH;
                tracker.log("Backend didn't respond within 10 seconds\n");
                tracker.setState(3);
                return;
            case 24:
                final Throwable cause = (Throwable) this.payload;
                if (cause instanceof OutOfMemoryError) {
                    // An OutOfMemoryError is rethrown as a new OutOfMemoryError with advice text
                    // and the original set as its cause; any other Throwable is wrapped in a
                    // RuntimeException.
                    final OutOfMemoryError error = new OutOfMemoryError(String.format("Firestore (%s) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.", "26.2.0"));
                    error.initCause(cause);
                    throw error;
                }
                throw new RuntimeException(String.format("Internal error in Cloud Firestore (%s).", "26.2.0"), cause);
                
            default:
                final ValueHolder pendingState = (ValueHolder) this.payload;
                ((AsyncQueue) pendingState.third).checkOnQueue();
                if ((ScheduledFuture) pendingState.second != null) {
                    pendingState.clear();
                    ((Runnable) pendingState.first).run();
                    return;
                }
                
        }
    }
}
