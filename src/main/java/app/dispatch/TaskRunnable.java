/*
 * Packs many small deferred actions into one Runnable: the constructor stores an opcode and two
 * untyped operands, and run() switches on the opcode, casts both operands to the types that branch
 * expects and performs the action. Branches finish a scheduled job, deliver camera capture results
 * through the request's executor, update observers and live data, load and save the App Check
 * token, and make Firestore network, shutdown and terminate calls that report to a plugin
 * callback. Some branches post a new TaskRunnable with another opcode, so capture results flow
 * from opcode 2 into 7 and from opcode 4 into 6. Opcodes with no case of their own, including any
 * above 28 or below 0, run the default branch, which terminates every registered Firestore
 * instance.
 */
package app.dispatch;

import android.app.job.JobParameters;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ImageWriter;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorSource;
import androidx.lifecycle.Observer;

import async.ChainedFuture;

import base.Support;

import callbacks.SaveCallbacks;

import camera.CameraUser;
import camera.DataObserver;
import camera.ImmediateObservable;
import camera.ObserverAdapter;
import camera.StateListener;
import camera.StateSource;
import camera.SurfaceHandle;
import camera.UseCaseTracker;
import camera.ValueResult;

import capture.CaptureDelivery;
import capture.CaptureNode;
import capture.CaptureQueue;
import capture.CaptureRequest;
import capture.PendingCapture;

import checks.Check;

import collection.LinkedEntry;
import collection.LinkedEntryMap;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestore;

import core.AppInstance;

import events.StreamRelay;

import firestoreplugin.FirestoreExtension;
import firestoreplugin.FirestorePlugin;
import firestoreplugin.PigeonApp;

import flutter.PluginRegistry;
import flutter.ResultCollector;

import app.futures.Completer;
import futures.CompleterFuture;

import image.CaptureException;
import image.ImageHandle;

import inject.LazyProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import live.MergedLiveData;
import live.SourceUpdate;

import logging.Logger;

import model.ResultValue;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.Replies;
import plugin.Reply;

import remote.RemoteStore;
import remote.RemoteStoreTask;

import client.ClientProvider;
import shared.OutputResults;

import state.LiveDataSource;

import text.Builders;

import tokens.StoredToken;
import tokens.TokenManager;
import tokens.TokenStorage;

import writer.Enums;
import writer.ImageReleaseListener;

/**
 * Nothing checks that an opcode and its operands belong together, so a mismatched pair fails with
 * ClassCastException only when run() casts them.
 */
public final class TaskRunnable implements Runnable {

    /**
     * Picks the branch in run(); 0 to 28 each have a case, and any other value runs the default
     * branch.
     */
    public final int opcode;

    /**
     * First operand, usually the object acted on; its required type depends on the opcode.
     */
    public final Object target;

    /**
     * Second operand, usually a callback, value or listener, cast to whatever the chosen branch
     * needs.
     */
    public final Object argument;

    public TaskRunnable(int opcode, Object target, Object argument) {
        this.opcode = opcode;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Handles opcode 27: while holding the client's lock it checks the client is active, prepares
     * the remote store and submits a RemoteStoreTask with mode 1 to its queue, then waits for that
     * task after the lock is released, so the lock is held only while submitting.
     */
    private void shutdownQueue() {
        PigeonApp firestore = (PigeonApp) target;
        ResultCollector cb = (ResultCollector) argument;
        Task<?> future;
        try {
            // The client object doubles as the lock, so ensureActive, prepare and submit form one
            // step with respect to other code that locks the same client.
            final ClientProvider asyncQueue = FirestorePlugin.getFirestore(firestore).client;
            synchronized (asyncQueue) {
                asyncQueue.ensureActive();
                final RemoteStore remoteStore = (RemoteStore) asyncQueue.remoteStore;
                remoteStore.prepare();
                future = remoteStore.queue.submit(new RemoteStoreTask(remoteStore, 1));
            }
            // Blocks this thread until the submitted task ends; a failed task surfaces here as an
            // exception and is sent as an error instead of success.
            Tasks.await(future);
            cb.success();
        } catch (Exception e) {
            // Failures from the lookup, the locked section or the wait are all reported to the
            // collector rather than thrown out of run().
            Support.sendError(cb, e);
        }
    }

    /**
     * Handles opcode 28: terminates the app's Firestore instance, waits for that to finish, then
     * drops the instance from the shared INSTANCES map so the map no longer holds a terminated
     * instance.
     */
    private void terminateFirestore() {
        PigeonApp firestore = (PigeonApp) target;
        ResultCollector cb = (ResultCollector) argument;
        try {
            FirebaseFirestore firestore2 = FirestorePlugin.getFirestore(firestore);
            Task<?> task = firestore2.terminate();
            Tasks.await(task);

            // INSTANCES is also changed by the default branch, so the removal happens while
            // holding its lock; an instance with no entry leaves the map unchanged.
            synchronized (FirestorePlugin.INSTANCES) {
                FirestoreExtension factory = (FirestoreExtension) FirestorePlugin.INSTANCES.get(firestore2);
                if(factory != null){
                    FirestorePlugin.INSTANCES.remove(firestore2);
                }
            }

            cb.success();
        } catch (Exception e) {
            Support.sendError(cb, e);
        }
    }

    /**
     * The whole switch sits in one try so any Throwable, checked or not, leaves run() unwrapped
     * through sneakyThrow, even though Runnable declares no checked exceptions.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        try {
            switch (opcode) {
                // Opcode 0: tells the job scheduler the job is done; false asks for no reschedule.
                case 0: {
                    JobInfoSchedulerService service = (JobInfoSchedulerService) target;
                    service.jobFinished((JobParameters) argument, false);
                    break;
                }
                // Opcode 1: hands a captured image to the request. An aborted capture closes the
                // image here, since it is passed nowhere else; otherwise the tracker's future must
                // be done or Check.state throws, the capture is marked complete and the image goes
                // to the request's executor as a CaptureDelivery of kind 0.
                case 1: {
                    CaptureNode node = (CaptureNode) target;
                    AutoCloseable image = (ImageHandle) argument;
                    PendingCapture pending = node.pending;
                    Support.checkMainThread();
                    if (pending.aborted) {
                        image.close();
                    } else {
                        Check.state("onImageCaptured() must be called before onFinalResult()", pending.captureTracker.future.isDone());
                        pending.markComplete();
                        CaptureRequest request = pending.request;
                        request.executor.execute(new CaptureDelivery(request, image, 0));
                    }
                    break;
                }
                // Opcode 2: same guards as opcode 1 for saved output results, but an aborted
                // capture simply drops them, and delivery is reposted as opcode 7 on the request's
                // executor.
                case 2: {
                    CaptureNode node = (CaptureNode) target;
                    OutputResults results = (OutputResults) argument;
                    PendingCapture pending = node.pending;
                    Support.checkMainThread();
                    if (!pending.aborted) {
                        Check.state("onImageCaptured() must be called before onFinalResult()", pending.captureTracker.future.isDone());
                        pending.markComplete();
                        CaptureRequest request = pending.request;
                        request.executor.execute(new TaskRunnable(7, request, results));
                    }
                    break;
                }
                // Opcode 3: forwards a bitmap as a CaptureDelivery of kind 1 with neither the
                // tracker check nor markComplete, unlike opcodes 1, 2 and 4.
                case 3: {
                    CaptureNode node = (CaptureNode) target;
                    Bitmap bitmap = (Bitmap) argument;
                    PendingCapture pending = node.pending;
                    Support.checkMainThread();
                    if (!pending.aborted) {
                        CaptureRequest request = pending.request;
                        request.executor.execute(new CaptureDelivery(request, bitmap, 1));
                    }
                    break;
                }
                // Opcode 4: error path; after the same guards as opcode 2 it reposts the exception
                // as opcode 6 on the request's executor, where the save callbacks receive it.
                case 4: {
                    CaptureNode node = (CaptureNode) target;
                    CaptureException exception = (CaptureException) argument;
                    PendingCapture pending = node.pending;
                    Support.checkMainThread();
                    if (!pending.aborted) {
                        Check.state("onImageCaptured() must be called before onFinalResult()", pending.captureTracker.future.isDone());
                        pending.markComplete();
                        Support.checkMainThread();
                        CaptureRequest request = pending.request;
                        request.executor.execute(new TaskRunnable(6, request, exception));
                    }
                    break;
                }
                // Opcode 5: drops a pending capture from the queue's in-flight collection.
                case 5:
                    ((CaptureQueue) target).inFlight.remove((PendingCapture) argument);
                    break;
                // Opcode 6: runs on the request's executor and passes the error to the save
                // callbacks; a request without callbacks throws IllegalStateException instead.
                case 6: {
                    CaptureRequest request = (CaptureRequest) target;
                    CaptureException exception = (CaptureException) argument;
                    SaveCallbacks callbacks = request.callbacks;
                    if (callbacks == null) {
                        throw new IllegalStateException("One and only one callback is allowed.");
                    }
                    callbacks.onError(exception);
                    break;
                }
                // Opcode 7: success path reached from opcode 2; callbacks and results must both be
                // non-null, then the absolute path of the callbacks' file is sent as the reply.
                // The results are only checked for null, their contents are not read.
                case 7: {
                    CaptureRequest request = (CaptureRequest) target;
                    OutputResults results = (OutputResults) argument;
                    SaveCallbacks callbacks = request.callbacks;
                    Objects.requireNonNull(callbacks);
                    Objects.requireNonNull(results);
                    Replies.sendPath(((File) callbacks.file).getAbsolutePath(), (Reply) callbacks.reply);
                    break;
                }
                // Opcode 8: detaches the observer from the camera's state holder.
                case 8:
                    ((CameraUser) target).camera().stateHolder().detach((Observer) argument);
                    break;
                // Opcode 9: attaches the listener to the source's state registry.
                case 9:
                    ((StateSource) target).stateRegistry().attach((StateListener) argument);
                    break;
                // Opcode 10: under the tracker lock, removes the user and, once none remain,
                // completes the release completer with null and clears it and its future. With two
                // users, the first removal leaves one and completes nothing; the second empties
                // the set and completes the release.
                case 10: {
                    UseCaseTracker tracker = (UseCaseTracker) target;
                    CameraUser user = (CameraUser) argument;
                    synchronized (tracker.lock) {
                        tracker.users.remove(user);
                        if (tracker.users.isEmpty()) {
                            tracker.releaseCompleter.complete(null);
                            tracker.releaseCompleter = null;
                            tracker.releaseFuture = null;
                        }
                    }
                    break;
                }
                // Opcode 11: pushes the observable's current value to the observer; an
                // ExecutionException or InterruptedException is passed to onError instead.
                case 11: {
                    ImmediateObservable observable = (ImmediateObservable) target;
                    DataObserver observer = (DataObserver) argument;
                    Exception error;
                    try {
                        // Lets the checked exceptions below be caught.
                        if (false) {
                            throw (ExecutionException) null;
                        }
                        if (false) {
                            throw (InterruptedException) null;
                        }
                        // Returning here skips onError, so the observer gets either new data or an
                        // error, not both.
                        observer.onNewData(observable.state.value);
                        return;
                    } catch (ExecutionException e) {
                        error = e;
                    } catch (InterruptedException e) {
                        error = e;
                    }
                    observer.onError(error);
                    break;
                }
                // Opcode 12: waits for the surface to terminate, then decrements the shared used
                // count and logs it with the total count. If the wait fails, it logs a warning
                // with the stack trace given as argument and throws IllegalArgumentException
                // carrying the closed flag and use count read under the surface lock.
                case 12: {
                    SurfaceHandle surface = (SurfaceHandle) target;
                    String stackTrace = (String) argument;
                    try {
                        surface.terminationFuture.get();
                        surface.logCounts(SurfaceHandle.USED_COUNT.decrementAndGet(), SurfaceHandle.TOTAL_COUNT.get(), "Surface terminated");
                    } catch (Exception e2) {
                        Logger.warn("DeferrableSurface", "Unexpected surface termination for " + surface + "\nStack Trace:\n" + stackTrace);

                        synchronized (surface.lock) {
                            String status = String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                    surface, surface.closed, surface.useCount);
                            throw new IllegalArgumentException(status, e2);
                        }
                    }
                    break;
                }
                // Opcode 13: completes the completer with the value held in the live data, or with
                // IllegalStateException while getValue() still returns null.
                case 13: {
                    LiveDataSource holder = (LiveDataSource) target;
                    Completer completer = (Completer) argument;
                    ValueResult result = (ValueResult) holder.liveData.getValue();
                    if (result == null) {
                        completer.setException(new IllegalStateException("Observable has not yet been initialized with a value."));
                    } else {
                        completer.set(result.value);
                    }
                    break;
                }
                // Opcode 14: the entry's key is the observer, and it receives the value carried by
                // the result.
                case 14: {
                    Map.Entry entry = (Map.Entry) target;
                    ValueResult result = (ValueResult) argument;
                    DataObserver observer = (DataObserver) entry.getKey();
                    observer.onNewData(result.value);
                    break;
                }
                // Opcode 15: like opcode 13 but for an observer; when the live data holds nothing
                // yet, nothing is delivered and no error is raised.
                case 15: {
                    LiveDataSource holder = (LiveDataSource) target;
                    DataObserver observer = (DataObserver) argument;
                    ValueResult result = (ValueResult) holder.liveData.getValue();
                    if (result != null) {
                        observer.onNewData(result.value);
                    }
                    break;
                }
                // Opcode 16: get() blocks until the future is done, then its value is sent as the
                // reply; interruption or failure is sent back as an error reply.
                case 16: {
                    ChainedFuture future = (ChainedFuture) target;
                    Reply reply = (Reply) argument;
                    try {
                        Replies.sendValue((ResultValue) future.get(), reply);
                    } catch (InterruptedException | ExecutionException e) {
                        Replies.sendError(reply, e);
                    }
                    break;
                }
                // Adding the same source twice is a no-op: each add builds an equal observer for the
                // same merged data. A different observer throws. A new source starts being observed at
                // once only while the merged data has active observers.
                case 17: {
                    MergedLiveData merged = (MergedLiveData) target;
                    LiveData source = (LiveData) argument;
                    SourceUpdate update = new SourceUpdate(merged, 0);
                    ObserverAdapter observer = new ObserverAdapter(update, 1);
                    // The null check precedes any change to the map, so a null source leaves the
                    // sources list untouched.
                    if (source == null) {
                        throw new NullPointerException("source cannot be null");
                    }
                    MediatorSource wrapped = new MediatorSource(source, observer);
                    // Appends the source unless it is already registered.
                    LinkedEntryMap sources = merged.sources;
                    LinkedEntry existingEntry = sources.get(source);
                    Object existing = null;
                    if (existingEntry != null) {
                        existing = existingEntry.value;
                    } else {
                        // New entries are appended at the tail, keeping sources in insertion
                        // order. Adding A then B gives start A, end B, A.next B and B.previous A,
                        // with size 2.
                        LinkedEntry entry = new LinkedEntry(source, wrapped);
                        sources.size++;
                        LinkedEntry end = sources.end;
                        // An empty list has no end, so the first entry becomes both start and end.
                        if (end == null) {
                            sources.start = entry;
                            sources.end = entry;
                        } else {
                            end.next = entry;
                            entry.previous = end;
                            sources.end = entry;
                        }
                    }
                    MediatorSource previous = (MediatorSource) existing;
                    if (previous != null && !previous.observer.equals(observer)) {
                        throw new IllegalArgumentException("This source was already added with the different observer");
                    }
                    if (previous == null && merged.activeCount > 0) {
                        source.observeForever(wrapped);
                    }
                    break;
                }
                // Opcode 18: counts the latch down in finally, so a thread waiting on it wakes
                // even when the task throws.
                case 18: {
                    BlockingTask task = (BlockingTask) target;
                    CountDownLatch latch = (CountDownLatch) argument;
                    try {
                        task.run();
                    } finally {
                        latch.countDown();
                    }
                    break;
                }
                // Opcode 19: loads the stored App Check token. Both stored strings must be
                // present; the type name picks the parser, with DEFAULT_APP_CHECK_TOKEN read
                // through fromJson and UNKNOWN_APP_CHECK_TOKEN through fromRaw. An unknown type
                // name clears both keys. A restored token replaces manager.cachedToken, then the
                // completion source gets a null result whether or not anything was restored.
                case 19: {
                    TokenManager manager = (TokenManager) target;
                    TaskCompletionSource<Void> completion = (TaskCompletionSource<Void>) argument;
                    TokenStorage storage = manager.storage;
                    String tag = TokenStorage.LOG.tag;
                    LazyProvider preferences = storage.preferences;
                    String tokenType = ((SharedPreferences) preferences.get())
                            .getString("com.google.firebase.appcheck.TOKEN_TYPE", null);
                    String rawToken = ((SharedPreferences) preferences.get())
                            .getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null);
                    // Restores the stored token, dropping it if its type cannot be parsed.
                    StoredToken storedToken = null;
                    if (tokenType != null && rawToken != null) {
                        try {
                            if (tokenType == null) {
                                throw new NullPointerException("Name is null");
                            }
                            int type;
                            // The two names map to 1 and 2; Enums.ordinal turns that into the
                            // ordinal below, where 0 selects fromJson and 1 selects fromRaw.
                            if (tokenType.equals("DEFAULT_APP_CHECK_TOKEN")) {
                                type = 1;
                            } else {
                                // Any other type name throws IllegalArgumentException, which the
                                // catch turns into clearing the stored pair.
                                if (!tokenType.equals("UNKNOWN_APP_CHECK_TOKEN")) {
                                    throw new IllegalArgumentException("No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType."
                                            .concat(tokenType));
                                }
                                type = 2;
                            }
                            int ordinal = Enums.ordinal(type);
                            if (ordinal == 0) {
                                storedToken = StoredToken.fromJson(rawToken);
                            } else if (ordinal == 1) {
                                storedToken = StoredToken.fromRaw(rawToken);
                            }
                        } catch (IllegalArgumentException e) {
                            // After logging, both keys are removed in one apply(), which writes
                            // asynchronously, so the next load finds no pair and restores nothing.
                            Log.e(tag,
                                    Builders.of("Failed to parse TokenType of stored token  with type [",
                                            tokenType, "] with exception: ").append(e.getMessage()).toString(), null);
                            ((SharedPreferences) preferences.get()).edit()
                                    .remove("com.google.firebase.appcheck.APP_CHECK_TOKEN")
                                    .remove("com.google.firebase.appcheck.TOKEN_TYPE").apply();
                            storedToken = null;
                        }
                        if (storedToken == null && tokenType != null) {
                            String currentType = ((SharedPreferences) preferences.get())
                                    .getString("com.google.firebase.appcheck.TOKEN_TYPE", null);
                        }
                    }
                    // When nothing was restored, any token already cached on the manager stays as
                    // it is.
                    if (storedToken != null) {
                        manager.cachedToken = storedToken;
                    }
                    completion.setResult(null);
                    break;
                }
                // Opcode 20: stores a token. A StoredToken is written as a JSON object with token,
                // receivedAt and expiresIn, typed DEFAULT_APP_CHECK_TOKEN, which opcode 19 reads
                // back through fromJson.
                case 20: {
                    TokenManager manager = (TokenManager) target;
                    StoredToken token = (StoredToken) argument;
                    LazyProvider preferences = manager.storage.preferences;
                    if (token instanceof StoredToken) {
                        SharedPreferences.Editor editor = ((SharedPreferences) preferences.get()).edit();
                        String json = null;
                        try {
                            JSONObject object = new JSONObject();
                            object.put("token", token.token);
                            object.put("receivedAt", token.receivedAt);
                            object.put("expiresIn", token.expiresIn);
                            json = object.toString();
                        } catch (JSONException e) {
                            Log.e("G2.b", "Could not serialize token: " + e.getMessage());
                        }
                        // Both keys go through one editor and one apply(), so the token and its
                        // type are written together.
                        editor.putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", json)
                                .putString("com.google.firebase.appcheck.TOKEN_TYPE", "DEFAULT_APP_CHECK_TOKEN")
                                .apply();
                    } else {
                        ((SharedPreferences) preferences.get()).edit()
                                .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", token.token)
                                .putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN")
                                .apply();
                    }
                    break;
                }
                // Opcode 21: completes the completer with null first, then cancels the future,
                // allowing interruption.
                case 21: {
                    Completer completer = (Completer) target;
                    CompleterFuture future = (CompleterFuture) argument;
                    completer.set(null);
                    future.cancel(true);
                    break;
                }
                // Opcode 22: resets the registry and empties the shared LISTENERS; an exception
                // from either step fails the task instead of leaving run().
                case 22: {
                    PluginRegistry registry = (PluginRegistry) target;
                    TaskCompletionSource<Void> cb = (TaskCompletionSource<Void>) argument;
                    try {
                        registry.reset();
                        PluginRegistry.LISTENERS.clear();
                        cb.setResult(null);
                    } catch (Exception e) {
                        cb.setException(e);
                    }
                    break;
                }
                // Opcode 23: an IllegalStateException from delete() is ignored, so the task still
                // succeeds for an app already deleted, while a failed lookup of the app fails it.
                case 23: {
                    String appName = (String) target;
                    TaskCompletionSource<Void> cb = (TaskCompletionSource<Void>) argument;
                    try {
                        AppInstance app = AppInstance.getInstance(appName);
                        try {
                            app.delete();
                        } catch (IllegalStateException e) {
                            // Already deleted.
                        }
                        cb.setResult(null);
                    } catch (Exception e) {
                        cb.setException(e);
                    }
                    break;
                }
                // Opcode 24: tells the listener which image writer the release came from.
                case 24:
                    ((ImageReleaseListener) target).onImageReleased((ImageWriter) argument);
                    break;
                // Opcode 25: emits the string through the relay's sink.
                case 25:
                    ((StreamRelay) target).sink.emit((String) argument);
                    break;
                // Opcode 26: turns Firestore networking back on for the app and waits for that
                // before reporting success to the collector.
                case 26: {
                    PigeonApp firestore3 = (PigeonApp) target;
                    ResultCollector cb3 = (ResultCollector) argument;
                    try {
                        Tasks.await(FirestorePlugin.getFirestore(firestore3).enableNetwork());
                        cb3.success();
                    } catch (Exception e9) {
                        Support.sendError(cb3, e9);
                    }
                    break;
                }
                case 27:
                    shutdownQueue();
                    break;
                case 28:
                    terminateFirestore();
                    break;
                // Default branch: terminates each registered Firestore instance in turn, waiting
                // for each, then clears the plugin. The keys are copied into a list first because
                // entries are removed from INSTANCES inside the loop. The inner lock is the same
                // monitor, which the holding thread may enter again. The first failure stops the
                // loop and fails the task, leaving later instances registered.
                default: {
                    FirestorePlugin firestore = (FirestorePlugin) target;
                    TaskCompletionSource<Void> cb = (TaskCompletionSource<Void>) argument;
                    try {
                        synchronized (FirestorePlugin.INSTANCES) {
                            for (Object key : new ArrayList<>(FirestorePlugin.INSTANCES.keySet())) {
                                FirebaseFirestore firestore2 = (FirebaseFirestore) key;
                                Tasks.await(firestore2.terminate());

                                synchronized (FirestorePlugin.INSTANCES) {
                                    FirestoreExtension factory = (FirestoreExtension) FirestorePlugin.INSTANCES.get(firestore2);
                                    if(factory != null){
                                        FirestorePlugin.INSTANCES.remove(firestore2);
                                    }
                                }
                            }
                        }

                        firestore.clear();
                        cb.setResult(null);

                    } catch (Exception e) {
                        cb.setException(e);
                    }
                    break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow throws itself, so this throw is never reached; it only ends the path.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time and the same
        // Throwable object is thrown.
        throw (T) thrown;
    }
}
