/*
 * Runs one of many unrelated actions, picked by an integer type code fixed when the runner is
 * built. Each branch of run() casts the shared target to the class that code expects, so a target
 * of the wrong class throws ClassCastException only when run() executes. Codes 0 to 28 have their
 * own branches, and any other code runs a deferred action once. Three longer branches are split
 * into private helpers: one refreshes registry entries and two copy crash metadata to a store only
 * when it is marked as changed. Both fields are final, so one instance always performs the same
 * action.
 */
package app.dispatch;

import app.surface.NodeState;

import app.dispatch3.Timebase;

import query.functions.PendingOperation;
import query.functions.TaskCallback;

import app.fragment.FragmentViewOwner;
import app.fragment.HostFragment;

import app.session.SessionHandle;

import app.metadata.MetadataReader;

import app.work.WorkState;

import app.recorder.Recorder;
import app.recorder.RecordingSession;

import app.capture.CaptureCallback;
import app.capture.CaptureProcessor;
import app.capture.CaptureSession;

import app.logging.CompatImpl;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Trace;

import androidx.camera.video.internal.compat.quirk.DeactivateEncoderSurfaceBeforeStopEncoderQuirk;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.nio.MappedByteBuffer;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

import app.keys.UserMetadata;

import app.camera2.RetryTask;

import app.camera.CameraImpl;
import app.camera.CameraStateCallback;
import app.camera.EnumSupport;
import app.camera.ValueHolder;

import camera.SurfaceRequest;

public final class TaskRunner implements Runnable {
   /**
    * Selects the branch in run(); values outside 0 to 28 fall to the default branch.
    */
   public final int type;
   /**
    * The object the selected branch casts and acts on; it must match the class that type expects.
    */
   public final Object target;

   /**
    * Always sets type 26, whose branch returns without touching the handle; the boolean is
    * ignored.
    */
   public TaskRunner(app.tasks.TaskHandle handle, boolean unused) {
      this.type = 26;
      this.target = handle;
   }

   /**
    * General form: the caller pairs a target with the code whose branch knows its class.
    */
   public TaskRunner(Object target, int type) {
      this.type = type;
      this.target = target;
   }

   // Applies every pending key, or every registered key when nothing is pending.
   private final void refreshEntries() {
      app.work.EntryRefresher refresher = (app.work.EntryRefresher) this.target;
      // update() runs before the registry lock is taken, so it is not called while holding that
      // lock.
      refresher.update();
      app.registry.EntryRegistry registry = (app.registry.EntryRegistry) refresher.registry;
      // A null pending set means every key in the registry is applied.
      Set pending = (HashSet) refresher.pendingKeys;
      synchronized (registry.lock) {
         for (Iterator iterator = (pending == null ? registry.entries.keySet() : pending).iterator(); iterator.hasNext();) {
            app.registry.EntryKey key = (app.registry.EntryKey) iterator.next();
            // Pending keys that are no longer registered are skipped; with pending {A, B} and only
            // A registered, only A's entry is applied.
            if (registry.entries.containsKey(key)) {
               registry.apply((app.registry.Entry) registry.entries.get(key));
            }
         }
      }
   }

   /**
    * Reads and clears the mark in one block synchronized on the reference, so each marked value is
    * written at most once; the write itself happens after the lock is released.
    */
   private final void serializeUserIdIfNeeded() {
      UserMetadata metadata = (UserMetadata) this.target;
      boolean changed;
      String userId;
      synchronized ((AtomicMarkableReference) metadata.userId) {
         boolean marked = ((AtomicMarkableReference) metadata.userId).isMarked();
         changed = false;
         if (marked) {
            userId = (String) ((AtomicMarkableReference) metadata.userId).getReference();
            ((AtomicMarkableReference) metadata.userId).set(userId, false);
            changed = true;
         } else {
            userId = null;
         }
      }
      // Only a marked reference leads to a write; an unmarked one leaves userId null and writes
      // nothing.
      if (changed) {
         ((app.crash.MetaDataStore) metadata.store).writeUserData((String) metadata.sessionId, userId);
      }
   }

   private final void serializeKeysIfNeeded() {
      app.crash.SerializableKeysMap keysMap = (app.crash.SerializableKeysMap) this.target;
      AtomicReference queuedSerializer = (AtomicReference) keysMap.queuedSerializer;
      Map map = null;
      // The queued serializer reference is cleared before the snapshot is taken.
      queuedSerializer.set(null);
      synchronized (keysMap) {
         if (((AtomicMarkableReference) keysMap.map).isMarked()) {
            app.crash.KeysMap keys = (app.crash.KeysMap) ((AtomicMarkableReference) keysMap.map).getReference();
            synchronized (keys) {
               // The keys are copied into a new map while holding the keys object's lock, so the
               // write below uses a fixed snapshot that later changes to keys.keys cannot alter.
               map = Collections.unmodifiableMap(new HashMap<>(keys.keys));
            }
            AtomicMarkableReference reference = (AtomicMarkableReference) keysMap.map;
            // Clears the mark but keeps the same KeysMap, so the next check writes nothing until
            // the mark is set again.
            reference.set((app.crash.KeysMap) reference.getReference(), false);
         }
      }
      // map stays null when the reference was unmarked, which skips the write.
      if (map != null) {
         UserMetadata metadata = (UserMetadata) keysMap.metadata;
         ((app.crash.MetaDataStore) metadata.store).writeKeyData((String) metadata.sessionId, map, keysMap.isInternal);
      }
   }

   @Override
   public final void run() {
      switch (this.type) {
         case 0:
            {
               ExecutorContext context = (ExecutorContext) this.target;
               app.sync.SyncGuard scheduler = context.scheduler;
               // Wraps the whole context in a CriticalSectionTask with code 3 and hands it to the
               // guard, cast to SqlEventStore, to run.
               CriticalSectionTask task = new CriticalSectionTask(context, 3);
               ((app.persistence.SqlEventStore) scheduler).runCriticalSection(task);
               return;
            }
         case 1:
            {
               // The node is read through the link's holder; a null node makes this branch do
               // nothing.
               app.surface.SurfaceNode node = (app.surface.SurfaceNode) ((ValueHolder) ((app.surface.SurfaceLink) this.target).holder).value;
               if (node != null) {
                  NodeState state = node.state;
                  // Checks the thread before touching node state.
                  app.util.Utils.checkMainThread();
                  // A closed node is left alone, and an already dirty node is not set again.
                  if (!state.closed && !state.dirty) {
                     state.dirty = true;
                  }
               }
               return;
            }
         case 2:
            {
               CameraStateCallback callback = (CameraStateCallback) this.target;
               // Only states 4 and 5 lead to close(false); every other state leaves the camera
               // open.
               if (callback.camera.state == 4 || callback.camera.state == 5) {
                  callback.camera.close(false);
               }
               return;
            }
         case 3:
            {
               RetryTask task = (RetryTask) this.target;
               // Reopens only when the camera is in state 10 at the moment this runs.
               if (((CameraImpl) task.camera).state == 10) {
                  ((CameraImpl) task.camera).reopen();
               }
               return;
            }
         case 4:
            ((app.futures.CancellableFuture) this.target).cancel(true);
            return;
         case 5:
            ((PendingOperation) this.target).execute();
            return;
         case 6:
            {
               app.emoji.FontMetadataLoader loader = (app.emoji.FontMetadataLoader) this.target;
               synchronized (loader.lock) {
                  // A loader whose callback is already null returns before fetching anything.
                  if (loader.callback == null) {
                     return;
                  }
               }
               try {
                  app.fonts.FontInfo font = loader.retrieveFontInfo();
                  int resultCode = font.resultCode;
                  if (resultCode == 2) {
                     // No retry policy: nothing to do under the lock.
                     synchronized (loader.lock) {
                     }
                  }
                  // Any nonzero result becomes an exception caught below; a result of 1 reaches
                  // onFailed with the message ending "(1)".
                  if (resultCode != 0) {
                     throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                  }
                  app.repo.MetadataRepo repo;
                  try {
                     // Sections are nested, outer for the typeface build and inner for
                     // createFromFontInfo, and each is closed in a finally block so they stay
                     // balanced when an exception escapes.
                     Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                     Context context = loader.context;
                     app.fonts.FontInfo[] fonts = new app.fonts.FontInfo[]{font};
                     Trace.beginSection(app.text.TraceNames.sectionName("TypefaceCompat.createFromFontInfo"));
                     Typeface typeface;
                     try {
                        typeface = app.typeface.TypefaceHelper.impl.createFromFontInfo(context, fonts, 0);
                     } finally {
                        Trace.endSection();
                     }
                     MappedByteBuffer buffer = app.util.Utils.mapFile(loader.context, font.uri);
                     // A file that cannot be mapped or a null typeface is reported through
                     // onFailed by the catch below.
                     if (buffer == null || typeface == null) {
                        throw new RuntimeException("Unable to open file.");
                     }
                     try {
                        Trace.beginSection("EmojiCompat.MetadataRepo.create");
                        repo = new app.repo.MetadataRepo(typeface, MetadataReader.readMetadata(buffer));
                     } finally {
                        Trace.endSection();
                     }
                  } finally {
                     Trace.endSection();
                  }
                  // The callback is read again under the lock because it may have become null
                  // while loading ran outside it.
                  synchronized (loader.lock) {
                     app.loader.LoaderCallback callback = loader.callback;
                     if (callback != null) {
                        callback.onLoaded(repo);
                     }
                  }
                  loader.cleanUp();
               } catch (Throwable error) {
                  synchronized (loader.lock) {
                     app.loader.LoaderCallback callback = loader.callback;
                     if (callback != null) {
                        callback.onFailed(error);
                     }
                  }
                  loader.cleanUp();
               }
               return;
            }
         case 7:
            {
               app.remote.FetchRequest request = (app.remote.FetchRequest) this.target;
               app.remote.RemoteClient client = request.client;
               // Loads the source, chains a TaskCallback with code 9 on the client's executor
               // after success, and sends any failure to a TaskCallback with code 10 on the
               // request's executor.
               client.source.load().onSuccessTask(client.executor, new TaskCallback(client, 9)).addOnFailureListener(request.executor, new TaskCallback(request, 10));
               return;
            }
         case 8:
            {
               HostFragment fragment = (HostFragment) this.target;
               FragmentViewOwner owner = fragment.viewLifecycleOwner;
               Bundle savedState = fragment.savedViewRegistryState;
               // Restores the saved view registry state into the view owner, then clears it so the
               // same bundle is not restored again.
               owner.savedStateController.performRestore(savedState);
               fragment.savedViewRegistryState = null;
               return;
            }
         case 9:
            ((app.result.ResultCallback) this.target).onResult(null);
            return;
         case 10:
            ((SessionHandle) this.target).close();
            return;
         case 11:
            {
               app.session.SessionWorker worker = (app.session.SessionWorker) this.target;
               // The flag is set before update() so the update sees the worker as released.
               worker.released = true;
               worker.update();
               return;
            }
         case 12:
            {
               // A null map cancels nothing; otherwise every entry is cancelled.
               AbstractMap entries = (app.collection.EntryMap) ((app.group.SessionGroup) this.target).entries;
               if (entries != null) {
                  for (app.session.SessionEntry entry : (Collection<app.session.SessionEntry>) entries.values()) {
                     entry.cancel();
                  }
               }
               return;
            }
         case 13:
            {
               app.output.OutputWorker worker = (app.output.OutputWorker) this.target;
               // As with code 11, the flag must be set before update() reads it.
               worker.closed = true;
               worker.update();
               return;
            }
         case 14:
            {
               // Same handling as code 12, applied to a tracker's entries.
               AbstractMap entries = (app.collection.EntryMap) ((app.tracking.SessionTracker) this.target).entries;
               if (entries != null) {
                  for (app.session.SessionEntry entry : (Collection<app.session.SessionEntry>) entries.values()) {
                     entry.cancel();
                  }
               }
               return;
            }
         case 15:
            refreshEntries();
            return;
         case 16:
            {
               app.encoder.VideoEncoder encoder = (app.encoder.VideoEncoder) this.target;
               CompatImpl.debug("Recorder", "The source didn't become non-streaming before timeout. Waited 1000ms");
               // The log line is always written, but the source is reported stopped only on
               // devices where the quirk is present.
               if (app.quirks.DeviceQuirks.quirks.get(DeactivateEncoderSurfaceBeforeStopEncoderQuirk.class) != null) {
                  Recorder.notifyEncoderSourceStopped(encoder);
               }
               return;
            }
         case 17:
            {
               app.recorder.SetupVideoTask task = (app.recorder.SetupVideoTask) ((app.tasks.TaskHandle) this.target).task;
               // A canceled retry does nothing; otherwise the setup runs again once
               // safeToCloseVideoEncoder completes, as a DispatchRunnable with code 20 on the
               // recorder's sequential executor.
               if (!task.retryCanceled) {
                  CompatImpl.debug("Recorder", "Retry setupVideo #" + task.retryCount);
                  SurfaceRequest surfaceRequest = task.surfaceRequest;
                  Timebase timebase = task.timebase;
                  Recorder recorder = task.recorder;
                  recorder.safeToCloseVideoEncoder().addListener(new app.dispatch3.DispatchRunnable(task, surfaceRequest, timebase, 20), recorder.sequentialExecutor);
               }
               return;
            }
         case 18:
            ((RecordingSession) this.target).finish();
            return;
         case 19:
            ((app.futures.Completer) ((app.session.SessionRequest) this.target).completer).complete(null);
            return;
         case 20:
            {
               app.capture.CaptureScheduler scheduler = (app.capture.CaptureScheduler) this.target;
               app.tasks.TaskHandle handle = scheduler.handle;
               if (handle != null) {
                  WorkState state = (WorkState) handle.state;
                  // The handle is cancelled only while it is neither finished nor cancelled;
                  // pendingTask is cleared in every case.
                  if (!state.finished && !state.cancelled) {
                     handle.cancel();
                  }
               }
               scheduler.pendingTask = null;
               return;
            }
         case 21:
            ((CaptureProcessor) this.target).process();
            return;
         case 22:
            {
               CaptureSession session = ((CaptureCallback) this.target).session;
               // The work is posted to the session's queue as a QueuedTask with code 17 rather
               // than run on this thread.
               session.queue.post(new app.loader.QueuedTask(session, 17));
               return;
            }
         case 23:
            serializeUserIdIfNeeded();
            return;
         case 24:
            serializeKeysIfNeeded();
            return;
         case 25:
            {
               app.audio.AudioSource source = (app.audio.AudioSource) this.target;
               // Ordinal 1 sets state 1 and updates sending, ordinal 2 only logs a warning, and
               // any other ordinal does nothing.
               int ordinal = EnumSupport.ordinal(source.state);
               if (ordinal != 1) {
                  if (ordinal == 2) {
                     CompatImpl.warn("AudioSource", "AudioSource is released. Calling stop() is a no-op.");
                  }
               } else {
                  source.setState(1);
                  source.updateSendingAudio();
               }
               return;
            }
         case 26:
            // Nothing to run for a task handle.
            return;
         case 27:
            {
               app.audio.AudioSource source = (app.audio.AudioSource) ((app.media.AudioCallback) this.target).source;
               // The trigger flag is set every time, but handleTrigger runs only when the source
               // is in state 2.
               source.triggered = true;
               if (source.state == 2) {
                  source.handleTrigger();
               }
               return;
            }
         case 28:
            {
               ProcessLifecycleOwner owner = (ProcessLifecycleOwner) this.target;
               LifecycleRegistry registry = owner.registry;
               // With no resumed activities, ON_PAUSE is sent and pauseSent is recorded.
               if (owner.resumedCounter == 0) {
                  owner.pauseSent = true;
                  registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
               }
               // ON_STOP needs zero started activities and a pause already sent, from this run or
               // an earlier one; with both counters at 0, ON_PAUSE goes out first and then
               // ON_STOP, while a resumed count of 1 and no earlier pause send nothing.
               if (owner.startedCounter == 0 && owner.pauseSent) {
                  registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                  owner.stopSent = true;
               }
               return;
            }
         default:
            {
               app.backpress.DeferredAction deferred = (app.backpress.DeferredAction) this.target;
               Runnable action = deferred.action;
               // The action runs at most once because it is cleared after it runs; if it throws,
               // it is not cleared.
               if (action != null) {
                  action.run();
                  deferred.action = null;
               }
               return;
            }
      }
   }
}
