/*
 * Runs one of thirty small actions chosen by the integer kind, casting its two untyped operands to
 * the types that action needs. The actions deliver or remove observer values, forward codec errors
 * and format changes to an encoder, settle futures, clear or configure local persistence, track
 * pending writes and credential changes, keep camera use-case and capture-check bookkeeping, and
 * release surfaces and writers. Kind 5 is the only action that builds another instance: it posts a
 * kind 6 runnable to the encoder's callback executor, so the format reaches the callback on that
 * executor. No operand is type-checked up front, so a mismatched pair fails at a cast inside run.
 */
package app.dispatch4

import app.dispatch3.ConfigEvent
import app.dispatch3.ConfigListener
import app.dispatch3.UseCaseState
import app.dispatch3.ValueObserver

import logging.Logger as CameraLog

import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageWriter
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.firestore.FirebaseFirestore

import java.io.InputStream
import java.io.OutputStream
import java.util.Arrays
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import app.auth.User
import app.callbacks.EventCallback
import app.camera.CameraController
import app.camera.CaptureResultCheck
import app.camera.CaptureResultListener
import app.camera.CaptureSession
import app.camera.SessionHandler
import app.camera.StateOrdinals
import app.client.ImageReprocessor
import app.client.StoreClient
import app.client.SyncListener
import app.compat.CameraAccessFailure
import app.compat.CameraManagerWrapper
import app.core.CameraIdentifier
import app.core.CameraUnavailableException
import app.core.Checks
import logging.Logger as StoreLog
import app.events.ValueSink
import app.futures.Completer
import app.imaging.WriterState
import app.local.IndexConfigTask
import app.local.LocalPersistence
import app.local.StartupTask
import app.model.DocumentKeys
import app.mutation.Mutation
import app.mutation.MutationBatch
import app.names.StateNames
import app.observable.ObservedValue
import app.presence.CameraPresenceSource
import app.store.ListenerWrapper
import app.store.StoreErrorCode
import app.store.StoreEvent
import app.store.StoreException
import app.store.StoreListener
import app.tasks.ListenerEntry
import app.text.TypefaceTarget

import org.apache.tika.embedder.ExternalEmbedder
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter

/**
 * Runs one of several small posted actions; [kind] selects the action and
 * [target] and [argument] are its two operands.
 */
class ActionRunnable(val kind: Int, val target: Any?, val argument: Any?) :
    Runnable {
    // Always builds kind 10; the int argument is not used.
    constructor(
        future: com.google.common.util.concurrent.F_2,
        obj: Int,
        other: ListenableFuture<*>
    ) : this(10, future, other)

    /**
     * Several branches cast to generic collections such as HashMap<Int, Any?> and
     * List<TaskCompletionSource<Any?>>, whose type arguments cannot be checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Kinds 0 through 28 have their own branches; every other value, negatives included, falls
        // into the else branch.
        when (kind) {
            // Kind 0 only drops the completer from the encoder's pending list and does not
            // complete it.
            0 -> {
                val encoder = this.target as MediaEncoder
                val completer = this.argument as Completer
                encoder.pendingCompleters.remove(completer)
            }

            // Kind 1 delivers the value to the observer stored as the entry's key; the entry's own
            // value is never read.
            1 -> {
                val entry = this.target as Map.Entry<*, *>
                val value = this.argument as ObservedValue
                (entry.key as ValueObserver).onValue(value)
            }

            // Kind 2 unregisters the observer by removing its key from the registry's map; an
            // observer that is not registered leaves the map unchanged.
            2 -> {
                val registry = this.target as ObserverRegistry
                val observer = this.argument as ValueObserver
                val map = registry.observers
                map.remove(observer)
            }

            // Kind 3 delivers the value like kind 1, but the observer is passed directly instead
            // of through a map entry.
            3 -> {
                val observer = this.target as ValueObserver
                val value = this.argument as ObservedValue
                observer.onValue(value)
            }

            // Kind 4 forwards a codec failure as error code 1 with the exception's message, which
            // may be null.
            4 -> {
                val codecCallback = this.target as CodecCallback
                // An argument of any other Throwable type fails this cast before the encoder state
                // is checked.
                val codecException: Throwable = this.argument as MediaCodec.CodecException
                val encoder = codecCallback.encoder
                // Ordinals 1 to 6 forward the error, ordinals 0, 7 and 8 drop it silently, and any
                // other ordinal throws with the state's name.
                when (StateOrdinals.ordinalOf(encoder.state)) {
                    0, 7, 8 -> {
                    }

                    1, 2, 3, 4, 5, 6 -> encoder.notifyError(1, codecException.message, codecException)

                    else -> throw IllegalStateException(
                        "Unknown state: " + StateNames.nameOf(encoder.state)
                    )
                }
            }

            // Kind 5 handles a codec output-format change for the encoder.
            5 -> {
                val codecCallback = this.target as CodecCallback
                val mediaFormat = this.argument as MediaFormat
                // Once the callback is marked as reset, a late format change is only logged and
                // never reaches the encoder callback.
                if (codecCallback.codecReset) {
                    CameraLog.warn(
                        codecCallback.encoder.tag,
                        "Receives onOutputFormatChanged after codec is reset."
                    )
                } else {
                    // The state ordinals are grouped as in kind 4, except that ordinals 1 to 6
                    // pass the format on instead of an error.
                    when (StateOrdinals.ordinalOf(codecCallback.encoder.state)) {
                        0, 7, 8 -> {
                        }

                        1, 2, 3, 4, 5, 6 -> {
                            val encoder = codecCallback.encoder
                            // The time-lapse keys are added only when both checks pass; the
                            // capture rate then comes from the config, which must be a VideoConfig
                            // or the cast fails.
                            if (encoder.timeLapseRequested && encoder.isTimeLapse()) {
                                mediaFormat.setInteger("time-lapse-enable", 1)
                                mediaFormat.setInteger(
                                    "time-lapse-fps",
                                    (codecCallback.encoder.config as VideoConfig).captureFps
                                )
                            }
                            val callback: EncoderCallback
                            val executor: Executor
                            // The callback and its executor are read together under the encoder
                            // lock so that they belong to the same registration; the callback
                            // itself runs outside the lock.
                            synchronized(codecCallback.encoder.lock) {
                                val current = codecCallback.encoder
                                callback = current.callback
                                executor = current.callbackExecutor
                            }
                            try {
                                // The new kind 6 runnable carries the same MediaFormat object that
                                // may have just gained the time-lapse keys.
                                executor.execute(ActionRunnable(6, callback, mediaFormat))
                            } catch (e: RejectedExecutionException) {
                                CameraLog.error(
                                    codecCallback.encoder.tag,
                                    "Unable to post to the supplied executor.",
                                    e
                                )
                            }
                        }

                        else -> throw IllegalStateException(
                            "Unknown state: " + StateNames.nameOf(codecCallback.encoder.state)
                        )
                    }
                }
            }

            // Kind 6 runs on the executor chosen in kind 5 and wraps the format in an OutputConfig
            // before handing it over.
            6 -> {
                val callback = this.target as EncoderCallback
                val mediaFormat = this.argument as MediaFormat
                callback.onOutputConfig(OutputConfig(mediaFormat, 1))
            }

            // Kind 7 hands encoded data to the callback; no encoder state is checked here.
            7 -> {
                val callback = this.target as EncoderCallback
                callback.onEncodedData(this.argument as EncodedData)
            }

            // Kind 8 delivers the surface to its listener.
            8 -> {
                val surfaceListener = this.target as SurfaceListener
                surfaceListener.onSurface(this.argument as Surface)
            }

            // Kind 9 copies the input stream into the output stream on whichever thread runs this
            // runnable.
            9 -> {
                ExternalEmbedder.copyStream(this.target as InputStream, this.argument as OutputStream)
            }

            // Kind 10 is the kind built by the secondary constructor; it settles the target future
            // from the given future.
            10 -> {
                val future = this.target as com.google.common.util.concurrent.F_2
                val listenableFuture = this.argument as ListenableFuture<*>
                future.setFromDone(listenableFuture)
            }

            // Kind 11 runs a single listener entry against the target future.
            11 -> {
                val future = this.target as com.google.common.util.concurrent.F_2
                val entry = this.argument
                future.runListener(entry as ListenerEntry)
            }

            // Kind 12 applies the typeface to its target.
            12 -> {
                val typefaceTarget = this.target as TypefaceTarget
                val typeface = this.argument as Typeface
                typefaceTarget.applyTypeface(typeface)
            }

            // Kind 13 passes the value to the sink's delegate rather than to the sink, and the
            // value may be null because it is not cast.
            13 -> {
                val sink = this.target as ValueSink
                val value = this.argument
                val delegate = sink.delegate as ValueSink
                delegate.accept(value)
            }

            // Kind 14 clears the persisted data identified by the instance's context, database id
            // and persistence key, then resolves the task with null.
            14 -> {
                val firestore = this.target as FirebaseFirestore
                val taskCompletionSource = this.argument as TaskCompletionSource<Any?>
                try {
                    LocalPersistence.clear(firestore.context, firestore.databaseId, firestore.persistenceKey)
                    taskCompletionSource.setResult(null)
                } catch (e: StoreException) {
                    taskCompletionSource.setException(e)
                }
            }

            // Kind 15 hands the event to the callback held by the wrapper's registration.
            15 -> {
                val wrapper = this.target as ListenerWrapper
                val event = this.argument as StoreEvent
                val eventCallback = wrapper.registration.callback as EventCallback
                eventCallback.onEvent(event)
            }

            // Kind 16 writes the input stream to the external process.
            16 -> {
                ExternalParser.writeToProcess(this.target as Process, this.argument as InputStream)
            }

            // Kind 17 lets the processor count totals into the given counter.
            17 -> {
                val asyncProcessor = this.target as AsyncProcessor
                val totalCounter = this.argument as TotalCounter
                AsyncProcessor.countTotal(asyncProcessor, totalCounter)
            }

            // Kind 18 resolves a task once all writes pending at this moment are done.
            18 -> {
                val client = this.target as StoreClient
                val taskCompletionSource = this.argument as TaskCompletionSource<Any?>
                val syncEngine = client.syncEngine
                val map = syncEngine.pendingWriteTasks as HashMap<Int, Any?>
                // A disabled network only logs a warning; the task is still queued and waits until
                // the writes finish.
                if (!syncEngine.remoteStore.networkEnabled) {
                    StoreLog.log(
                        1,
                        "G",
                        "The network is disabled. The task returned by 'awaitPendingWrites()' will not complete until the network is enabled."
                    )
                }
                // The value -1 resolves the task at once. For batch id 7, the task joins the list
                // stored under key 7, which is created on first use, so several waiters on one
                // batch share a list.
                val batchId = syncEngine.localStore.mutationQueue.highestPendingBatchId()
                if (batchId == -1) {
                    taskCompletionSource.setResult(null)
                } else {
                    if (!map.containsKey(batchId)) {
                        map[batchId] = ArrayList<TaskCompletionSource<Any?>>()
                    }
                    (map[batchId] as MutableList<TaskCompletionSource<Any?>>).add(taskCompletionSource)
                }
            }

            // Kind 19 applies a credential change to the sync engine.
            19 -> {
                val client = this.target as StoreClient
                val user = this.argument as User
                Checks.checkState(client.syncEngine != null, "SyncEngine not yet initialized")
                StoreLog.log(
                    1,
                    "FirestoreClient",
                    "Credential changed. Current user: %s",
                    user.id
                )
                val syncEngine = client.syncEngine
                // The comparison runs before currentUser is overwritten, so it compares the
                // previous user with the new one.
                val sameUser = syncEngine.currentUser.equals(user)
                syncEngine.currentUser = user
                // For a different user, every pending-write waiter fails with CANCELLED and the
                // map is emptied, so no waiter carries over to the new user.
                if (!sameUser) {
                    val map = syncEngine.pendingWriteTasks as HashMap<Any?, Any?>
                    for (entry in map.entries) {
                        for (taskCompletionSource in entry.value as List<TaskCompletionSource<Any?>>) {
                            taskCompletionSource.setException(
                                StoreException(
                                    "'waitForPendingWrites' task is cancelled due to User change.",
                                    StoreErrorCode.CANCELLED
                                )
                            )
                        }
                    }
                    map.clear()
                    val localStore = syncEngine.localStore
                    val persistence = localStore.persistence
                    // This snapshot is taken before changeUser so that the previous user's batches
                    // can be compared with the new user's.
                    val previousBatches = localStore.mutationQueue.allBatches()
                    localStore.changeUser(user)
                    // The index manager is started before the mutation queue, each in its own
                    // transaction and only after changeUser has run.
                    persistence.runTransaction(
                        "Start IndexManager",
                        StartupTask(
                            localStore,
                            0
                        )
                    )
                    persistence.runTransaction(
                        "Start MutationQueue",
                        StartupTask(
                            localStore,
                            1
                        )
                    )
                    // This second read of the batches reflects the new user's mutation queue after
                    // both startup transactions.
                    val currentBatches = localStore.mutationQueue.allBatches()
                    var changedKeys = DocumentKeys.EMPTY
                    // Keys from every mutation in both lists are gathered, so documents touched by
                    // either user are read again and emitted.
                    for (batches in Arrays.asList<List<*>>(previousBatches, currentBatches)) {
                        for (batch in batches) {
                            for (mutation in (batch as MutationBatch).mutations as List<Mutation>) {
                                changedKeys = changedKeys.insert(mutation.key)
                            }
                        }
                    }
                    syncEngine.emitChanges(localStore.documents.getDocuments(changedKeys), null)
                }
                // This restart runs whether or not the user changed, but only while the network is
                // enabled.
                val remoteStore = syncEngine.remoteStore
                if (remoteStore.networkEnabled) {
                    StoreLog.log(1, "RemoteStore", "Restarting streams for new credential.")
                    // The streams are stopped, the tracker is set, the write and watch streams are
                    // stopped and the streams are started again, in that order.
                    remoteStore.networkEnabled = false
                    remoteStore.stopStreams()
                    remoteStore.stateTracker.setState(1)
                    remoteStore.writeStream.stop()
                    remoteStore.watchStream.stop()
                    remoteStore.startStreams()
                }
            }

            // Kind 20 applies the index list inside a single named persistence transaction.
            20 -> {
                val client = this.target as StoreClient
                val arrayList = this.argument as ArrayList<*>
                val localStore = client.localStore
                val persistence = localStore.persistence
                val task = IndexConfigTask(localStore, arrayList, 1)
                persistence.runTransaction("Configure indexes", task)
            }

            // Kind 21 removes the listener from the event manager's set; removing a listener that
            // is not in the set does nothing.
            21 -> {
                val client = this.target as StoreClient
                val listener = this.argument as StoreListener
                val eventManager = client.eventManager
                val listeners = eventManager.listeners as HashSet<StoreListener>
                listeners.remove(listener)
            }

            // Kind 22 registers the listener and calls it once at once with two nulls. A listener
            // that is already registered stays a single entry in the set but is still called
            // again.
            22 -> {
                val client = this.target as StoreClient
                val listener = this.argument as SyncListener
                val eventManager = client.eventManager
                val listeners = eventManager.listeners as HashSet<SyncListener>
                listeners.add(listener)
                listener.onEvent(null, null)
            }

            // Kind 23 removes every pending check that this capture result satisfies, while checks
            // that do not match stay pending.
            23 -> {
                val resultListener = this.target as CaptureResultListener
                val totalCaptureResult = this.argument as TotalCaptureResult
                // Matches are gathered in a separate set first because removing from a HashSet
                // while iterating over it throws ConcurrentModificationException.
                val matched = HashSet<CaptureResultCheck>()
                val pendingChecks = resultListener.pendingChecks as HashSet<CaptureResultCheck>
                for (check in pendingChecks) {
                    if (check.matches(totalCaptureResult)) {
                        matched.add(check)
                    }
                }
                if (!matched.isEmpty()) {
                    pendingChecks.removeAll(matched)
                }
            }

            // Kind 24 marks a use case inactive and then refreshes the capture session.
            24 -> {
                val controller = this.target as CameraController
                val useCaseId = this.argument as String
                controller.debugLog("Use case $useCaseId INACTIVE", null)
                val linkedHashMap = controller.useCaseAttachState.attachStates as LinkedHashMap<String, UseCaseState>
                // An unknown id skips the bookkeeping, but the session update below still runs.
                if (linkedHashMap.containsKey(useCaseId)) {
                    val useCaseState = linkedHashMap[useCaseId]
                    useCaseState!!.active = false
                    // The state entry is removed only when the use case is neither active nor
                    // attached.
                    if (!useCaseState.attached) {
                        linkedHashMap.remove(useCaseId)
                    }
                }
                controller.updateCaptureSession()
            }

            // Kind 25 forwards the config event to its listener.
            25 -> {
                (this.target as ConfigListener).onConfigEvent(this.argument as ConfigEvent)
            }

            // Kind 26 releases the surface first and then its texture.
            26 -> {
                val surface = this.target as Surface
                val surfaceTexture = this.argument as SurfaceTexture
                surface.release()
                surfaceTexture.release()
            }

            // Kind 27 hands the capture session to its handler.
            27 -> {
                val sessionHandler = this.target as SessionHandler
                sessionHandler.onSession(this.argument as CaptureSession)
            }

            // Kind 28 refreshes the camera list and publishes the result before completing the
            // completer.
            28 -> {
                val presenceSource = this.target as CameraPresenceSource
                val completer = this.argument as Completer
                try {
                    val cameraIds = (presenceSource.cameraManager as CameraManagerWrapper).getCameraIdList()
                    // Each id becomes an identifier built from a one-element list, so ids "0" and
                    // "1" give two identifiers.
                    val cameras = cameraIds.map { CameraIdentifier(arrayListOf(it), null) }
                    Log.d(
                        "Camera2PresenceSrc",
                        "[FetchData] Refreshed camera list: ${cameras.joinToString()}"
                    )
                    // On success, the list is published with no error and then set as the
                    // completer's result.
                    presenceSource.publish(cameras, null)
                    completer.set(cameras)
                } catch (e: CameraAccessFailure) {
                    Log.e(
                        "Camera2PresenceSrc",
                        "[FetchData] Failed to get camera list for refresh.",
                        e
                    )
                    val unavailable = CameraUnavailableException(e)
                    presenceSource.publish(null, unavailable)
                    completer.setException(unavailable)
                }
            }

            else -> {
                // The else branch releases the reprocessor, clears the writer's active flag and
                // closes the image writer only when one is present.
                val reprocessor = this.target as ImageReprocessor
                val writerState = this.argument as WriterState
                reprocessor.release()
                (writerState.active as AtomicBoolean).set(false)
                val imageWriter = writerState.imageWriter as ImageWriter?
                imageWriter?.close()
            }
        }
    }
}
