/*
 * Runs one of several small jobs, chosen by taskId, on three untyped arguments. The secondary
 * constructors put their parameters into the slots the matching branch of run reads. Each branch
 * casts arg1, arg2 and arg3 to the types it expects, so arguments that do not fit the taskId fail
 * with a ClassCastException when run is called. Many branches block on a Play Services Task with
 * Tasks.await, which throws if called on the main thread, and then report the outcome to a result
 * object, callback or TaskCompletionSource. Any taskId outside 0 to 28 falls to the final branch,
 * which forwards an event to a listener.
 */
package app.dispatch3

import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk
import androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.InputStream
import java.util.AbstractMap
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import adapters.FutureAdapter
import analytics.AnalyticsPlugin
import async.CallbackExecutor
import app.loader.LoaderCallback
import audio.AudioFeed
import audio.AudioInput
import audio.RecordingCallback
import authimpl.AuthUserImpl
import authmodel.TokenResult
import bridge.CallResult
import bridge.TokenCallback
import bridge.UserRequest
import cache.IndexManagerHandle
import callbacks.CallbackAdapter
import camera.DynamicRangeInfo
import camera.SurfaceRequest
import checks.Checks
import client.ClientProvider
import compat.AudioRecordCompat
import convert.Converters
import converters.AuthConverters
import core.AppInstance
import crashlytics.CrashlyticsBridge
import crashreport.CrashReporter
import docs.DocSnapshot
import docs.KeyPath
import docs.PersistentCache
import docs.StoreException
import docs.WriteOptions
import dualgl.DualGlProcessor
import emoji.ExecutorLoadCallback
import emoji.FontLoadTask
import app.emoji.FontMetadataLoader
import encoder.CallbackPoster
import encoder.ColorSpace
import encoder.EncodeFailure
import encoder.EncoderListener
import encoder.ListenerTask
import app.dispatch4.MediaEncoder
import app.dispatch4.ActionRunnable as NotifyTask
import app.dispatch4.ObserverRegistry as ObservableState
import encoder.SurfaceInput
import encoder.VideoSettings
import encoder.VideoSettingsBuilder
import errors.AuthErrors
import fontconfig.FontConfigFactory
import app.futures.Completer as FutureCompleter
import futures.FailedFuture
import futures.FutureUtils
import gl.EncoderSession
import processing.SurfaceProcessor as GlProcessor
import gl.RenderTarget
import helpers.CallbackHelper
import local.IndexEngine
import local.IndexTask
import local.MutableEventListener
import logging.Logger
import maps.CompactMap
import mutation.Condition
import mutation.DeleteOp
import mutation.PatchOp
import names.StateNames
import profile.ProfileSettingsSupplier
import quirks.QuirkRegistry
import render.EntryRenderer
import reporting.PluginUtils
import resolve.DefaultSettingsSupplier
import resolve.MimeResolver
import shared.BatchWriter
import shared.MediaSpecData
import shared.SessionResolver
import app.recorder.SetupVideoTask as SurfaceRequestTask
import shared.SurfaceUpdateListener
import shared.VideoRecorder
import states.StateIndex
import firestoreplugin.PigeonApp as AppRef
import store.DocumentRequest
import store.IndexRequest
import firestoreplugin.FirestorePlugin as StorePlugin
import store.WriteCommand
import tasks.ConfigureResolver
import transition.AnimationEffect
import transition.EffectController
import util.UpdateArgs

/**
 * Runnable that performs one of several small tasks, selected by [taskId],
 * on the three stored arguments.
 */
class DispatchRunnable(
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val arg3: Any?,
    @JvmField val taskId: Int
) : Runnable {

    /**
     * Builds a task 12 job. The result goes into arg2 and the command list into arg3, which is the
     * order the batch branch casts them in.
     */
    constructor(b3: AppRef, d1: List<*>, c2: CallResult) :
            this(b3, c2, d1, 12)

    /**
     * Builds a task 15 job: the processor in arg1, the dynamic range in arg2 and the completer in
     * arg3. The trailing block only evaluates Collections.EMPTY_MAP.
     */
    constructor(b3: GlProcessor, c2: DynamicRangeInfo, d1: FutureCompleter) :
            this(b3, c2, d1, 15) { Collections.EMPTY_MAP }

    /**
     * Builds a task 18 job with the same slot layout as task 15, but for the dual processor.
     */
    constructor(b3: DualGlProcessor, c2: DynamicRangeInfo, d1: FutureCompleter) :
            this(b3, c2, d1, 18) { Collections.EMPTY_MAP }

    /**
     * Builds a task 24 job with the Throwable in arg1, the listener in arg2 and the message in
     * arg3. The Int parameter is not stored anywhere.
     */
    constructor(c2: EncoderListener, i1: Int, d1: String, b3: Throwable) :
            this(b3, c2, d1, 24)

    /**
     * Reads only the fields set at construction, so the same instance can be run more than once
     * with the same effect on its arguments.
     */
    override fun run() {
        when (taskId) {
            0 -> {
                // A non-null Throwable takes priority: the list is ignored whenever an error is
                // present, and onResult may receive a null list.
                val b3 = arg1 as Throwable?
                val c2 = arg2 as ResultRelay
                val d1 = arg3 as List<*>?
                if (b3 != null) {
                    c2.listener.onError(b3)
                } else {
                    c2.listener.onResult(d1)
                }
            }

            1 -> {
                // Looks up the LiveData source whose key equals the given string, using Kotlin
                // equality, so a null key matches an entry whose key is null.
                val b3 = arg1 as ArrayList<ObserverEntry>
                val c2 = arg2 as androidx.lifecycle.Observer
                val d1 = arg3 as String?
                try {
                    var b: androidx.lifecycle.LiveData? = null
                    // Only the first entry with a matching key is used. When no entry matches, no
                    // observer is attached.
                    for (cd in b3) {
                        if (cd.key() == d1) {
                            b = cd.liveSource()
                            break
                        }
                    }
                    // An IllegalArgumentException thrown while attaching the observer is caught
                    // and dropped, so this branch never reports failure.
                    if (b != null) {
                        b.addObserver(c2)
                    }
                } catch (e1: IllegalArgumentException) {
                }
            }

            2 -> {
                // Completes the TaskCompletionSource with null when the analytics call returns
                // normally. Any Exception completes it with that exception instead.
                val b3 = arg1 as AnalyticsPlugin
                val c2 = arg2 as String?
                val d1 = arg3 as TaskCompletionSource<Void>
                try {
                    val a1: FirebaseAnalytics = b3.analytics
                    a1.a.zzo(c2)
                    d1.setResult(null)
                } catch (e1: Exception) {
                    d1.setException(e1)
                }
            }

            3 -> {
                // Runs the font metadata load on the given executor and reports the outcome to the
                // LoaderCallback.
                val b3 = arg1 as FontLoadTask
                val c2 = arg2 as LoaderCallback
                val d1 = arg3 as ThreadPoolExecutor
                try {
                    val config = FontConfigFactory.create(b3.context)
                    // A null config throws inside the try, so it reaches the same catch as any
                    // load failure: onFailed followed by executor shutdown.
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    } else {
                        val a1 = config.loader as FontMetadataLoader
                        // The executor is assigned while holding the loader's lock, so other code
                        // that synchronizes on that lock sees the new value.
                        synchronized(a1.lock) {
                            a1.executor = d1
                        }
                    }

                    // On success, the result reaches the callback through ExecutorLoadCallback,
                    // which holds both the callback and the executor.
                    config.loader.load(ExecutorLoadCallback(c2, d1))
                } catch (t: Throwable) {
                    // The executor is shut down only on failure. On the success path it stays
                    // alive for the loader to use.
                    c2.onFailed(t)
                    d1.shutdown()
                }
            }

            4 -> {
                // Fetches an access token for the current user and answers the TokenCallback
                // exactly once, with either success or error.
                val b3 = arg1 as UserRequest
                val c2 = arg2 as TokenCallback
                val d1 = arg3 as Boolean
                val emailPass = CallbackHelper.currentUser(b3)
                // When there is no current user, no token request is made.
                if (emailPass == null) {
                    c2.error(AuthErrors.noUser())
                } else {
                    try {
                        // The app instance is looked up by the user's app name, and the Boolean
                        // from arg3 is passed straight to getAccessToken. The await blocks this
                        // thread until the token task finishes.
                        val result =
                            Tasks.await(
                                FirebaseAuth.getInstance(AppInstance.byName((emailPass as AuthUserImpl).appName))
                                    .getAccessToken(emailPass, d1)
                            ) as TokenResult
                        c2.success(AuthConverters.toTokenMessage(result))
                    } catch (e1: Exception) {
                        c2.error(AuthErrors.fromException(e1))
                    }
                }
            }

            5 -> {
                // Answers with a map that holds the Crashlytics collection flag. The key is
                // present only for the default app; any other app gets an empty map.
                val b3 = arg1 as CrashlyticsBridge
                val c2 = arg2 as TaskCompletionSource<Map<String, Any?>>
                val d1 = arg3 as AppInstance
                try {
                    val map: AbstractMap<String, Any?> = CompactMap(0)

                    // Throws when the app instance is unusable. The catch turns that into an
                    // exception result instead of a map.
                    d1.checkNotDeleted()

                    // Example: an app named "[DEFAULT]" yields one entry, while an app named
                    // "secondary" yields {}.
                    if (d1.name == "[DEFAULT]") {
                        map.put(
                            "isCrashlyticsCollectionEnabled",
                            CrashlyticsBridge.isCollectionEnabled(b3, AppInstance.defaultInstance())
                        )
                    }

                    c2.setResult(map)
                } catch (e1: java.lang.Exception) {
                    c2.setException(e1)
                }
            }

            6 -> {
                // Sets collection from the "enabled" entry and then reads the flag back, so the
                // result reflects the value actually in force.
                val b3 = arg1 as CrashlyticsBridge
                val c2 = arg2 as Map<*, *>
                val d1 = arg3 as TaskCompletionSource<Map<String, Any?>>
                try {
                    val e1 = c2.get("enabled")
                    // A missing "enabled" entry throws NullPointerException and a non-Boolean
                    // value throws ClassCastException. Both are caught and passed to setException,
                    // and collection is left unchanged.
                    val b4 =
                        Objects.requireNonNull(e1) as Boolean
                    CrashReporter.getInstance().setCollectionEnabled(b4)
                    val map: AbstractMap<String, Any?> = CompactMap(0)

                    map.put(
                        "isCrashlyticsCollectionEnabled",
                        CrashlyticsBridge.isCollectionEnabled(b3, AppInstance.defaultInstance())
                    )

                    d1.setResult(map)
                } catch (e1: java.lang.Exception) {
                    d1.setException(e1)
                }
            }

            7 -> {
                // Applies an index configuration, given as a string, to the store for this app and
                // waits for it to finish before signalling success.
                val b3 = arg1 as AppRef
                val c2 = arg2 as String
                val d1 = arg3 as CallResult
                try {
                    Tasks.await(
                        StorePlugin.instanceFor(b3).setIndexConfiguration(
                            c2
                        )
                    )
                    d1.succeed()
                } catch (e1: java.lang.Exception) {
                    PluginUtils.reportVoidError(d1, e1)
                }
            }

            8 -> {
                // Reads one document using the requested source, waits for the snapshot, and
                // converts it with the requested timestamp behaviour.
                val b3 = arg1 as DocumentRequest
                val c2 = arg2 as AppRef
                val d1 = arg3 as CallResult
                StorePlugin.instanceCache
                try {
                    // Any exception from the conversions, the fetch or the await is reported as a
                    // value error on the result.
                    val s1 = Converters.toSource(b3.source)

                    val k2 = StorePlugin.instanceFor(c2)
                        .document(b3.path)
                        .fetch(s1)
                    d1.succeedWith(
                        Converters.toSnapshotMessage(
                            Tasks.await(k2) as DocSnapshot,
                            Converters.toTimestampBehavior(b3.timestampBehavior)
                        )
                    )
                } catch (e1: java.lang.Exception) {
                    PluginUtils.reportValueError(d1, e1)
                }
            }

            9 -> {
                // Updates one document from a map whose keys are either String paths or KeyPath
                // objects.
                val b3 = arg1 as AppRef
                val c2 = arg2 as DocumentRequest
                val d1 = arg3 as CallResult
                try {
                    val f1 = StorePlugin.instanceFor(b3).document(c2.path)
                    // Null data throws NullPointerException here, which the catch below reports as
                    // an error.
                    val b4 = c2.data!!

                    val map = HashMap<KeyPath, Any?>()

                    // String keys are parsed into KeyPaths and KeyPath keys are used as they are.
                    // Any other key type aborts the whole update before anything is written.
                    for (key in b4.keys) {
                        if (key is String) {
                            map.put(
                                KeyPath.parse(
                                    key as String
                                ), b4!![key]
                            )
                        } else {
                            if (key !is KeyPath) {
                                throw java.lang.IllegalArgumentException("Invalid key type in update data. Supported types are String and FieldPath.")
                            }
                            map.put(key as KeyPath, b4!![key])
                        }
                    }

                    // The first key and value go to modify separately and the rest follow as
                    // alternating key, value varargs. Example: {"a": 1, "b": 2} could become
                    // modify(a, 1, b, 2); HashMap order decides which pair comes first. An empty
                    // map throws NoSuchElementException, which is reported as an error.
                    val ftKey = map.keys.iterator().next()
                    val ftValue = map[ftKey]

                    val fields = mutableListOf<Any?>()
                    map.keys.forEach {
                        if (it != ftKey) {
                            fields.add(it)
                            fields.add(map[it])
                        }
                    }

                    Tasks.await<Void>(f1!!.modify(ftKey!!, ftValue, *fields.toTypedArray()))
                    d1.succeed()
                } catch (e1: java.lang.Exception) {
                    PluginUtils.reportVoidError(d1, e1)
                }
            }

            10 -> {
                // Deletes the document at the given path, waits for the delete task, then signals
                // success. Any failure is reported through reportVoidError.
                val b3 = arg1 as AppRef
                val c2 = arg2 as DocumentRequest
                val d1 = arg3 as CallResult
                try {
                    Tasks.await<Void>(
                        StorePlugin.instanceFor(b3).document(c2.path)
                            .remove()
                    )
                    d1.succeed()
                } catch (e1: java.lang.Exception) {
                    PluginUtils.reportVoidError(d1, e1)
                }
            }

            11 -> {
                // Controls automatic cache indexing. This branch has no try, so an exception from
                // the store or engine propagates out of run and the result is never answered.
                val b3 = arg1 as AppRef
                val c2 = arg2 as IndexRequest
                val d1 = arg3 as CallResult
                val firestore = StorePlugin.instanceFor(b3)
                val k1 = firestore.client
                k1.ensureConfigured()
                if (firestore.persistentCacheIndexManager == null) {
                    val p = firestore.settings
                    val e = p.cacheSettings
                    // The manager is created when the cache settings are a PersistentCache. When
                    // there are no cache settings, it is created only if persistence is enabled.
                    // Example: null cache settings with persistence on creates it; memory cache
                    // settings do not.
                    if ((if (e != null) {
                            e is PersistentCache
                        } else {
                            p.persistenceEnabled
                        }) || e is PersistentCache
                    ) {
                        // The index manager is created at most once per instance and cached in
                        // firestore.persistentCacheIndexManager. Later calls reuse it.
                        val builder = IndexManagerHandle(14, false)
                        builder.client = k1
                        firestore.persistentCacheIndexManager = builder
                    }
                }
                val m1 = firestore.persistentCacheIndexManager
                if (m1 != null) {
                    // Ordinal 0 turns auto-indexing on, ordinal 1 turns it off, and ordinal 2
                    // queues an index task. Any other ordinal changes nothing but still reports
                    // success.
                    when (c2.ordinal) {
                        0 -> {
                            val b4 = m1.client as ClientProvider
                            // Holding the client's monitor keeps configuration and engine access
                            // from interleaving with other code that locks the same client.
                            synchronized(b4) {
                                b4.ensureConfigured()
                                (b4.engine as IndexEngine).setAutoIndexing(true)
                            }
                        }

                        1 -> {
                            val b4 = m1.client as ClientProvider
                            synchronized(b4) {
                                b4.ensureConfigured()
                                (b4.engine as IndexEngine).setAutoIndexing(false)
                            }
                        }

                        2 -> {
                            val b4 = m1.client as ClientProvider
                            synchronized(b4) {
                                b4.ensureConfigured()
                                val c1 = b4.engine as IndexEngine
                                c1.verifyRunning()
                                // Checks that the engine is running, then hands the work to the
                                // engine's queue instead of running it on this thread.
                                c1.queue.enqueue(IndexTask(c1, 3))
                            }
                        }
                    }
                } else {
                    // Only logs when there is no index manager. Success is still reported below.
                    Log.d(
                        "FlutterFirestorePlugin",
                        "`PersistentCacheIndexManager` is not available."
                    )
                }
                // Reached on both paths, so the caller sees success even when no index manager
                // exists.
                d1.succeed()
            }

            12 -> {
                // Applies a list of write commands as one batch. Nothing from this batch is
                // committed unless every command has been added without throwing.
                val b3 = arg1 as AppRef
                val d1 = arg3 as List<WriteCommand>
                val c2 = arg2 as CallResult
                try {
                    val firestore = StorePlugin.instanceFor(b3)
                    firestore.client.ensureConfigured()
                    val mut = BatchWriter(firestore)
                    val results = mut.mutations as ArrayList<Any?>
                    val batchStore = mut.store as FirebaseFirestore
                    for (cmd in d1) {
                        // A command with a null type or path throws NullPointerException. That
                        // ends the loop, the commit is skipped and the error is reported.
                        val cmdType = Objects.requireNonNull(cmd.type)
                        val cmdValue = Objects.requireNonNull(cmd.path)
                        val docRef = firestore.document(cmdValue)
                        val metaData = docRef.key
                        // Ordinal 2 is a set, 1 is an update and 3 is a delete. A command with any
                        // other type ordinal is skipped without error.
                        when (cmdType.ordinal) {
                            2 -> {
                                val arguments = Objects.requireNonNull(cmd.data) as Map<*, *>
                                val option = Objects.requireNonNull(cmd.options)
                                // merge == true takes precedence over mergeFields. With merge
                                // false or null, a non-null mergeFields list gives a field-path
                                // merge, and otherwise the document is overwritten.
                                if (option.merge != null && option.merge == true) {
                                    mut.put(docRef, arguments, WriteOptions.MERGE)
                                } else if (option.mergeFields != null) {
                                    mut.put(
                                        docRef,
                                        arguments,
                                        WriteOptions.mergeFieldPaths(Converters.toFieldPaths(option.mergeFields))
                                    )
                                } else {
                                    mut.put(docRef, arguments, WriteOptions.OVERWRITE)
                                }
                            }

                            1 -> {
                                val temp = Objects.requireNonNull(cmd.data)
                                val updateData = temp as Map<*, *>

                                // Keys that are neither String nor KeyPath are skipped.
                                val map = HashMap<KeyPath, Any?>()
                                for (ekey in updateData.keys) {
                                    if (ekey is String) {
                                        map[KeyPath.parse(ekey)] = updateData[ekey]
                                    } else if (ekey is KeyPath) {
                                        map[ekey] = updateData[ekey]
                                    }
                                }

                                // As in the single-document update, the first pair is split off
                                // and the rest become alternating varargs. An empty data map
                                // throws here and aborts the whole batch.
                                val ftKey = map.keys.iterator().next()
                                val ftValue = map[ftKey]

                                val fields = mutableListOf<Any?>()
                                map.keys.forEach {
                                    if (it != ftKey) {
                                        fields.add(it)
                                        fields.add(map[it])
                                    }
                                }

                                // Parses the update through the batch's store into data, a field
                                // mask and transforms, which together make up the PatchOp below.
                                val parsedUpdate = batchStore.userDataReader.parseUpdate(
                                    UpdateArgs.collect(ftKey, ftValue, fields.toTypedArray())
                                )

                                // Checks the reference against the batch's store and that the
                                // batch is still open before the mutation is appended.
                                batchStore.validateReference(docRef)
                                mut.checkOpen()
                                // Exists(true) makes the update require the document to exist at
                                // commit time, whereas deletes carry no precondition.
                                val exists = Condition.exists(true)
                                results.add(
                                    PatchOp(
                                        metaData,
                                        parsedUpdate.data,
                                        parsedUpdate.mask,
                                        exists,
                                        parsedUpdate.transforms
                                    )
                                )
                            }

                            3 -> {
                                batchStore.validateReference(docRef)
                                mut.checkOpen()
                                results.add(DeleteOp(metaData, Condition.NONE))
                            }
                        }
                    }
                    // The whole batch is committed once, and this thread waits for it before
                    // reporting success.
                    Tasks.await(mut.commit())
                    c2.succeed()
                } catch (e1: java.lang.Exception) {
                    PluginUtils.reportVoidError(c2, e1)
                }
            }

            13 -> {
                // Writes a whole document using the same option precedence as the batch set: merge
                // true, then mergeFields, then overwrite.
                val b3 = arg1 as AppRef
                val c2 = arg2 as DocumentRequest
                val d1 = arg3 as CallResult
                try {
                    val firestore = StorePlugin.instanceFor(b3).document(c2.path)
                    // Null data throws NullPointerException, which is reported as a void error
                    // without any write being attempted.
                    val b4 = c2.data!!
                    val a1 = c2.options.merge
                    val write: Task<*>
                    if (a1 != null && a1) {
                        write = firestore.write(b4, WriteOptions.MERGE)
                    } else {
                        val b5 = c2.options.mergeFields
                        write = if (b5 != null) {
                            firestore.write(b4, WriteOptions.mergeFieldPaths(Converters.toFieldPaths(b5)))
                        } else {
                            firestore.write(b4, WriteOptions.OVERWRITE)
                        }
                    }
                    Tasks.await(write)
                    d1.succeed()
                } catch (e1: java.lang.Exception) {
                    PluginUtils.reportVoidError(d1, e1)
                }
            }

            14 -> {
                // Ends the view's transition on the container first, then completes the animation
                // effect through its controller.
                val b3 = arg1 as ViewGroup
                val c2 = arg2 as View
                val d1 = arg3 as AnimationEffect
                b3.endViewTransition(c2)
                (d1.info.controller as EffectController).complete(d1)
            }

            15 -> {
                // Initialises the renderer for the given dynamic range. The completer receives
                // null on success or the RuntimeException on failure; any other Throwable
                // propagates out of run.
                val b3 = arg1 as GlProcessor
                val c2 = arg2 as DynamicRangeInfo
                Collections.EMPTY_MAP
                val d1 = arg3 as FutureCompleter
                try {
                    b3.renderer.init(c2)
                    d1.set(null)
                } catch (e1: java.lang.RuntimeException) {
                    d1.setException(e1)
                }
            }

            16 -> {
                // Exactly one of the two runnables runs: arg2 if the processor is released,
                // otherwise arg3.
                val b3 = arg1 as GlProcessor
                val c2 = arg2 as Runnable
                val d1 = arg3 as Runnable
                if (b3.released)
                    c2.run()
                else
                    d1.run()
            }

            17 -> {
                // Renders one map entry into the given render target.
                val b3 = arg1 as EntryRenderer
                val uf = arg2 as RenderTarget
                val entry = arg3 as Map.Entry<*, *>
                b3.renderEntry(uf, entry)
            }

            18 -> {
                // Same as task 15, but for the dual processor's renderer.
                val b3 = arg1 as DualGlProcessor
                val c2 = arg2 as DynamicRangeInfo
                Collections.EMPTY_MAP
                val d1 = arg3 as FutureCompleter
                try {
                    b3.renderer.init(c2)
                    d1.set(null)
                } catch (e1: java.lang.RuntimeException) {
                    d1.setException(e1)
                }
            }

            19 -> {
                // Same choice as task 16: arg2 runs when the dual processor is released, arg3
                // otherwise.
                val b3 = arg1 as DualGlProcessor
                val c2 = arg2 as Runnable
                val d1 = arg3 as Runnable
                if (b3.released)
                    c2.run()
                else
                    d1.run()
            }

            20 -> {
                // Sets up a video encoder session for a surface request, unless the request is
                // already serviced or the current session is already configured for it.
                val b3 = arg1 as SurfaceRequestTask
                val c2 = arg2 as SurfaceRequest
                val d1 = arg3 as Timebase
                if (!c2.isServiced()) {
                    val v = b3.recorder.encoderSession
                    // State indices 0, 2 and 4 always set up a new session. In 1 and 3 the request
                    // is skipped only when it is the same instance as the session's request and
                    // the recording is not persistent. Any other index throws.
                    val t = StateIndex.indexOf(v.state)
                    // In states 1 and 3 a request that is already configured is ignored.
                    val alreadyConfigured = when (t) {
                        0, 2, 4 -> false
                        1, 3 -> v.surfaceRequest === c2 && !b3.recorder.isRecordingPersistent()
                        else -> throw IllegalStateException(
                            "State " + StateNames.nameOf(v.state) + " is not handled"
                        )
                    }

                    if (!alreadyConfigured) {
                        val g1 = b3.recorder
                        // The new session uses the recorder's encoder factory and both of its
                        // executors.
                        val videoEncoderSession = EncoderSession(g1.encoderFactory, g1.sequentialExecutor, g1.executor)
                        val a01 = VideoRecorder.valueOf(b3.recorder.mediaSpecState) as MediaSpecData
                        val dynamicRange = c2.dynamicRange
                        // The encoder mime type and profile come from the current media spec, the
                        // recorder's video capabilities and the request's dynamic range.
                        val videoEncoderInfo = MimeResolver.resolve(a01, b3.recorder.videoCapabilities, dynamicRange)
                        val videoSpec = a01.videoSpec
                        val resolution = c2.resolution
                        val frameRateRange = c2.expectedFrameRate
                        val vci = videoEncoderInfo.profile
                        // A resolved profile selects the profile-based settings supplier; without
                        // one, the default supplier is used.
                        val future = if (vci != null) {
                            ProfileSettingsSupplier(videoEncoderInfo.mimeType, d1, videoSpec, resolution, vci, dynamicRange, frameRateRange, 4)
                        } else {
                            DefaultSettingsSupplier(videoEncoderInfo.mimeType, d1, videoSpec, resolution, dynamicRange, frameRateRange)
                        }
                        var spp = future.get() as VideoSettings
                        val hw10bit = b3.recorder.tenBitEnabled
                        val sds = spp.dataSpace
                        // The settings are rebuilt only when the data space is the default one,
                        // ten-bit is enabled and the device quirk is present. Every field is
                        // copied, and then the data space is replaced with the ten-bit one.
                        if (sds === ColorSpace.DEFAULT_SPACE) {
                            val mediaCodecDefaultDataSpaceQuirk =
                                QuirkRegistry.DEVICE_QUIRKS.get(MediaCodecDefaultDataSpaceQuirk::class.java) as MediaCodecDefaultDataSpaceQuirk?
                            if (hw10bit && mediaCodecDefaultDataSpaceQuirk != null) {
                                val sds1 = ColorSpace.TEN_BIT_SPACE
                                val spp1 = VideoSettingsBuilder()

                                spp1.mimeType = spp.mimeType
                                spp1.profile = spp.profile
                                spp1.timebase = spp.timebase
                                spp1.resolution = spp.resolution
                                spp1.colorFormat = spp.colorFormat
                                spp1.dataSpace = spp.dataSpace
                                spp1.frameRate = spp.frameRate
                                spp1.captureFrameRate = spp.captureFrameRate
                                spp1.keyFrameInterval = spp.keyFrameInterval
                                spp1.bitrate = spp.bitrate
                                spp1.dataSpace = sds1

                                spp = spp1.build()
                            }
                        }
                        // The chosen settings are stored on the recorder before the session is
                        // configured with them.
                        b3.recorder.encoderSettings = spp

                        val fut: ListenableFuture<*>?
                        if (StateIndex.indexOf(videoEncoderSession.state) != 0) {
                            fut = FailedFuture(
                                IllegalStateException(
                                    "configure() shouldn't be called in " + StateNames.nameOf(videoEncoderSession.state)
                                ), 1
                            )
                        } else {
                            // The state, the request and the ready and surface futures are set up
                            // before configuring starts, because the resolvers hold a reference to
                            // this session.
                            videoEncoderSession.state = 2
                            videoEncoderSession.surfaceRequest = c2
                            Logger.debug("VideoEncoderSession", "Create VideoEncoderSession: $videoEncoderSession")
                            videoEncoderSession.readyFuture = FutureAdapter.toFuture(SessionResolver(videoEncoderSession, 0))
                            videoEncoderSession.surfaceFuture = FutureAdapter.toFuture(SessionResolver(videoEncoderSession, 1))
                            val s_p = ConfigureResolver(videoEncoderSession, c2, spp, 7)
                            val configured = FutureAdapter.toFuture(s_p)
                            // The session-side callback runs on the session's own executor,
                            // separate from the recorder callback added below.
                            FutureUtils.addCallback(
                                configured,
                                CallbackHelper(videoEncoderSession, 17),
                                videoEncoderSession.executor as Executor
                            )
                            fut = FutureUtils.shield(configured)
                        }

                        val g2 = b3.recorder
                        // The recorder points at the new session before the recorder callback is
                        // registered. The return then skips the warning below.
                        g2.encoderSession = videoEncoderSession
                        FutureUtils.addCallback(fut, CallbackAdapter(16, b3, videoEncoderSession, false), g2.sequentialExecutor)
                        return
                    }
                }
                // Reached when the request is already serviced or the current session already
                // handles it.
                Logger.warn("Recorder", "Ignore the SurfaceRequest $c2 isServiced: ${c2.isServiced()} " +
                        "VideoEncoderSession: " +
                        "${b3.recorder.encoderSession} has been configured with a persistent " +
                        "in-progress recording."
                )
            }

            21 -> {
                // Cancels a pending surface update. It is checked to run on the main thread.
                val b3 = arg1 as AtomicBoolean
                val c2 = arg2 as SurfaceUpdateHost
                val d1 = arg3 as SurfaceUpdateListener
                val mainThread = PluginUtils.isMainThread()
                Checks.require("Surface update cancellation should only occur on main thread.", mainThread)
                // The flag is set before the listener is removed from both the registry list and
                // the pending list.
                b3.set(true)
                (c2.registry.listeners as ArrayList<SurfaceUpdateListener>).remove(d1)
                c2.pendingListeners.remove(d1)
            }

            22 -> {
                // Registers the recording callback and its executor. This only takes effect in
                // state index 0.
                val b3 = arg1 as AudioInput
                val c2 = arg2 as Executor
                val d1 = arg3 as CallbackAdapter
                val aud = StateIndex.indexOf(b3.state)
                when (aud) {
                    0 -> {
                        b3.callbackExecutor = c2
                        b3.callback = d1
                    }

                    1 -> {
                        // Registering in state index 1 or 2 is a programming error and throws
                        // AssertionError. Any other state index is ignored.
                        throw AssertionError("The audio recording callback must be registered before the audio source is started.")
                    }

                    2 -> {
                        throw AssertionError("The audio recording callback must be registered before the audio source is started.")
                    }
                }
            }

            23 -> {
                // Sets the stream callback and its executor. This requires that the stream has not
                // been started or released.
                val b3 = arg1 as AudioFeed
                val c2 = arg2 as CallbackHelper
                val d1 = arg3 as CallbackExecutor
                val aStream = b3.stream
                Checks.require("AudioStream can not be started when setCallback.", !aStream.started.get())
                aStream.checkNotReleased()
                aStream.callback = c2
                aStream.callbackExecutor = d1
                // On API 29 and above, any existing recording callback is unregistered first and
                // then registered again with the new executor.
                if (Build.VERSION.SDK_INT >= 29) {
                    val pcb = aStream.recordingCallback
                    if (pcb != null) {
                        AudioRecordCompat.unregisterCallback(aStream.audioRecord, pcb)
                    }
                    // After unregistering, the existing RecordingCallback object is kept, so it is
                    // created only once per stream and then reused.
                    if (aStream.recordingCallback == null) {
                        aStream.recordingCallback = RecordingCallback(aStream)
                    }
                    AudioRecordCompat.registerCallback(aStream.audioRecord, d1, aStream.recordingCallback)
                }
            }

            24 -> {
                // The slots are read as the four-argument constructor fills them: listener from
                // arg2, message from arg3, Throwable from arg1.
                val b3 = arg2 as EncoderListener
                val c2 = arg3 as String
                val d1 = arg1 as Throwable
                b3.onFailure(EncodeFailure(c2, d1))
            }

            25 -> {
                // Stops or flushes the codec, runs the supplied runnable, and then releases or
                // resets the encoder according to its state.
                val b3 = arg1 as MediaEncoder
                val input = arg2 as ArrayList<*>
                val c2 = arg3 as Runnable
                // In state 8 the codec is not touched at all.
                if (b3.state != 8) {
                    if (!input.isEmpty()) {
                        Logger.debug(b3.tag, "encoded data and input buffers are returned")
                    }
                    val cx = b3.input
                    // Surface input that is not yet stopped, on a device without the crash quirk,
                    // is stopped or flushed according to stopOnRelease, and the codec is marked as
                    // stopped. Every other case just calls stop.
                    if (cx is SurfaceInput && !b3.inputStopped
                        && QuirkRegistry.DEVICE_QUIRKS.get(StopCodecAfterSurfaceRemovalCrashMediaServerQuirk::class.java) == null
                    ) {
                        if (b3.stopOnRelease) {
                            Logger.debug(b3.tag, "mMediaCodec.stop()")
                            b3.codec.stop()
                        } else {
                            Logger.debug(b3.tag, "mMediaCodec.flush()")
                            b3.codec.flush()
                        }
                        b3.codecStopped = true
                    } else {
                        Logger.debug(b3.tag, "mMediaCodec.stop()")
                        b3.codec.stop()
                    }
                }
                c2.run()
                // The state is read after the runnable has run, so the runnable's changes decide
                // the branch.
                val state = b3.state
                when (state) {
                    7 -> b3.release()
                    else -> {
                        // resetCodec runs unless codecStopped is already true. The plain-stop
                        // branch above never sets it.
                        if (!b3.codecStopped) {
                            b3.resetCodec()
                        }
                        b3.setState(1)
                        // Example: state 6 leads to setState(1), then start(), then pause(). State
                        // 5 restarts without pausing.
                        if (state == 5 || state == 6) {
                            b3.start()
                            if (state == 6) {
                                b3.pause()
                            }
                        }
                    }
                }
            }

            26 -> {
                // Registers an observer with its executor and immediately posts the current value
                // to it. Registering the same observer again replaces its executor.
                val b3 = arg1 as ObservableState
                val c2 = arg2 as ValueObserver
                val d1 = arg3 as Executor
                val listeners = b3.observers
                listeners[c2] = d1
                val currentState = b3.current
                d1.execute(NotifyTask(3, c2, currentState))
            }

            27 -> {
                // Posts a listener notification to the given executor unless the encoder is in
                // state 8.
                val b3 = arg1 as CallbackPoster
                val c2 = arg2 as Executor
                val d1 = arg3 as EncoderListener
                val b = b3.encoder
                if (b.state != 8) {
                    try {
                        // A null listener throws NullPointerException, which is not caught. A
                        // rejected post is only logged.
                        Objects.requireNonNull(d1)
                        c2.execute(ListenerTask(d1, 1))
                    } catch (e1: RejectedExecutionException) {
                        Logger.error(b.tag, "Unable to post to the supplied executor.", e1)
                    }
                }
            }

            28 -> {
                // Extracts metadata from the stream into the given Metadata object using the
                // external parser.
                val b3 = arg1 as ExternalParser
                val c2 = arg2 as InputStream
                val d1 = arg3 as Metadata
                ExternalParser.extractMetadata(b3, c2, d1)
            }

            else -> {
                // Forwards the value and the optional error to the delegate unless the listener is
                // muted. In that case the event is dropped.
                val b3 = arg1 as MutableEventListener
                val c2 = arg2
                val d1 = arg3 as StoreException?
                if (!b3.muted) {
                    b3.delegate.onEvent(c2, d1)
                }
            }
        }
    }
}
