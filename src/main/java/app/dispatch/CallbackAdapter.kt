/*
 * Implements many single-method callback interfaces in one class. Each instance holds a kind plus
 * two captured values, target and arg, and each interface method casts them to the types it
 * expects before acting. Several methods branch again on kind, so calling a method whose casts do
 * not fit the captured values throws ClassCastException. The work covered includes capture
 * pipelines and GL renderer setup, component factories, Task completion handling that chains a
 * transaction commit over an RPC channel, and SQLite event store deletes and loads with their
 * metadata.
 */
package app.dispatch

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Trace

import core.AppInstance
import appcore.StreamState

import async.AsyncFunction
import async.Futures
import async.ImmediateFuture

import async.AsyncQueue
import asyncutil.TaskExecutors

import base.CameraState
import base.CameraStateListener
import base.Preconditions
import camera.DynamicRangeInfo as RenderSettings
import base.StreamRequest

import bridge.CaptureHost
import bridge.Reply

import callbacks.RpcCompletionListener

import camera.CaptureConfig
import camera.CaptureCoordinator
import camera.CaptureOutput
import camera.CaptureStage
import app.dispatch3.DispatchRunnable as RendererInitTask
import camera.ResultListener

import capture.CaptureUseCase

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.common.util.concurrent.ListenableFuture

import components.Component
import components.ComponentContainer
import components.ComponentFactory
import components.Qualified

import continuations.ResultContinuation

import core.Transaction

import deferred.DeferredHandler
import deferred.DeferredProvider

import dualgl.DualGlProcessor as EffectProcessor

import errors.ExceptionConverter

import eventstore.DatabaseFunction
import eventstore.EventStore
import eventstore.Metadata
import eventstore.PersistedEvent

import app.futures.Completer
import futures.Resolver

import gl.GlChecks
import gl.InputFormat

import grpc.MethodDescriptor
import grpc.MethodType

import handlers.TaskResults

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import listeners.StreamHandler

import mapping.SnapshotMapper

import marshalling.MarshallerSupport
import marshalling.MessageMarshaller

import messages.Event
import messages.EventSink
import messages.ResultCallback

import metrics.DropReason

import model.DocumentKey

import mutation.Mutation
import mutation.VerifyMutation

import output.OutputResult

import platform.LibraryVersion
import platform.VersionExtractor

import priority.Priority

import processing.SnapshotTask
import processing.SurfaceProcessor

import rpc.CommitRequest
import rpc.CommitResponse
import rpc.ServiceMethods

import services.BackgroundService

import session.CaptureSession
import session.ChannelContinuation

import snapshots.Snapshot

import streams.StreamSink

import support.TaskContinuation

import synchronization.CriticalSection

import transaction.TransactionRunner

import transport.TransportContext

import util.ErrorUtils

// Shared callback implementation; [kind] selects the behaviour, [target] and [arg] carry the captured values.
class CallbackAdapter(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val arg: Any?
) : CriticalSection, ResultListener, DatabaseFunction, OnCompleteListener<Any?>, ComponentFactory, OnFailureListener,
    CameraStateListener, Resolver, DeferredHandler, AsyncFunction, Continuation<Any?, Any?> {

    // Additional public constructors.
    constructor(target: SurfaceProcessor, arg: RenderSettings) : this(21, target, arg) {
        val map = Collections.EMPTY_MAP
    }

    constructor(target: EffectProcessor, arg: RenderSettings) : this(24, target, arg) {
        val map = Collections.EMPTY_MAP
    }

    /**
     * Forwards the captured OutputResult, not the received CaptureOutput, to the wrapped listener.
     */
    override fun onSuccess(p: CaptureOutput) {
        val result = target as OutputResult
        val listener = arg as ResultListener
        listener.onSuccess(result)
    }

    /**
     * Kind 25 starts a still capture through the use case's pipeline, using JPEG quality and
     * rotation from the first capture config. Every other kind restarts a capture session.
     */
    override fun apply(p: Any?): ListenableFuture<*> {
        return when (kind) {
            25 -> {
                val coordinator = this.target as CaptureCoordinator
                val configs = this.arg as ArrayList<*>
                p as Void?
                val host = coordinator.host as CaptureHost
                // Only the first config is read, with 100 and 0 passed as the defaults for quality
                // and rotation. requireNonNull stops here if either option comes back null.
                val quality = (configs.get(0) as CaptureConfig).options
                    .retrieveOption(CaptureConfig.OPTION_JPEG_QUALITY, 100) as Int?
                Objects.requireNonNull(quality)
                val rotation = (configs.get(0) as CaptureConfig).options
                    .retrieveOption(CaptureConfig.OPTION_ROTATION, 0) as Int?
                Objects.requireNonNull(rotation)
                val holder = (host.useCase as CaptureUseCase).pipeline
                // With no pipeline, this branch returns an ImmediateFuture built from an exception
                // instead of throwing, so the caller gets the failure through the returned future.
                if (holder != null) {
                    val processor = holder.processor as SurfaceProcessor
                    // The SnapshotTask is converted to a ListenableFuture and wrapped through
                    // Futures.wrap, and that future becomes this branch's result.
                    Futures.wrap(
                        ServiceMethods.toListenableFuture(
                            SnapshotTask(processor, quality!!, rotation!!)
                        )
                    )
                } else {
                    ImmediateFuture(Exception("Failed to take picture: pipeline is not ready."), 1)
                }
            }
            else -> {
                // The steps run in order: prepare, release the stage, then start. The future
                // returned by start() is the result of apply.
                val session = this.target as CaptureSession
                val stage = this.arg as CaptureStage
                p as Void?
                session.prepare()
                stage.release()
                session.start()
            }
        }
    }

    /**
     * Clears the stream state's pending flag first, then forwards the event to the sink.
     */
    fun onEvent(p0: Event) {
        val state = target as StreamState
        val sink = arg as EventSink
        state.pending = false
        sink.send(p0)
    }

    /**
     * Kind 0 deletes the events whose ids are in arg. Any other kind treats arg as a map from
     * String key to Int count and records dropped events, one record per entry. Both paths return
     * null.
     */
    override fun run(): Any? {
        if (kind == RUN_KIND_DELETE) {
            val uploader = target as EventUploader
            val ids = arg as Iterable<*>
            val store = uploader.eventStore as EventStore
            // An empty id collection skips the statement entirely, so no DELETE is compiled for
            // it.
            if (ids.iterator().hasNext()) {
                val query = "DELETE FROM events WHERE _id in ${EventStore.toIdList(ids)}"
                store.getDatabase().compileStatement(query).execute()
            }
            return null
        }
        val uploader = target as EventUploader
        for (entry in (arg as HashMap<*, *>).entries) {
            val metricsStore = uploader.metricsStore
            // Each count is widened to Long and recorded with INVALID_PAYLOD as the reason; for
            // example, an entry "k" to 2 records 2 drops for key k.
            val count = (entry.value as Int).toLong()
            val key = entry.key as String
            (metricsStore as EventStore).recordLogEventDropped(count, DropReason.INVALID_PAYLOD, key)
        }
        return null
    }

    /**
     * Hands the same provider to both handlers, target first and then arg. If the first one
     * throws, the second is not called.
     */
    override fun handle(p0: DeferredProvider) {
        val first = target as DeferredHandler
        val second = arg as DeferredHandler
        first.handle(p0)
        second.handle(p0)
    }

    override fun onCameraStateChanged(p0: CameraState) {
        val processor = target as SurfaceProcessor
        val request = arg as StreamRequest
        // YUV is chosen only when the output config requests it and the camera state reports it
        // available; any other combination gives DEFAULT.
        val format = if (request.outputConfig.isYuvRequested() && p0.yuvAvailable) InputFormat.YUV else InputFormat.DEFAULT
        val renderer = processor.renderer
        // The renderer's initialized flag and GL thread are checked before any renderer field is
        // read or changed.
        GlChecks.checkInitialized(renderer.initialized as AtomicBoolean, true)
        GlChecks.checkGlThread(renderer.glThread as Thread)
        // The renderer is reconfigured only when the format actually changes, so repeated
        // identical states leave the output surface alone.
        if (renderer.inputFormat as InputFormat != format) {
            renderer.inputFormat = format
            renderer.reconfigure(renderer.outputSurface)
        }
    }

    /**
     * Kind 21 casts target to SurfaceProcessor and any other kind to EffectProcessor. Both submit
     * a RendererInitTask carrying the completer p0 through executeSafely with DispatchTask(4). The
     * returned string is only a label; the completer is passed on to the task.
     */
    override fun initRenderer(p0: Completer): Any? {
        when (kind) {
            21 -> {
                val processor = target as SurfaceProcessor
                val settings = arg as RenderSettings
                val map = Collections.EMPTY_MAP
                processor.executeSafely(RendererInitTask(processor, settings, p0), DispatchTask(4))
            }
            else -> {
                val processor = target as EffectProcessor
                val settings = arg as RenderSettings
                val map = Collections.EMPTY_MAP
                processor.executeSafely(RendererInitTask(processor, settings, p0), DispatchTask(4))
            }
        }
        return "Init GlRenderer"
    }

    /**
     * Kind 15 builds a LibraryVersion from a name and a version extracted from the container's
     * Context. Kind 17 builds a BackgroundService from the AppInstance and two qualified
     * executors. Other kinds delegate to the component's own factory inside a trace section named
     * by target.
     */
    override fun createService(container: ComponentContainer): Any? {
        when (kind) {
            15 -> {
                val name = target as String
                val version = (arg as VersionExtractor).extract(container.get(Context::class.java) as Context)
                return LibraryVersion(name, version)
            }
            17 -> {
                val first = target as Qualified
                val second = arg as Qualified
                return BackgroundService(
                    container.get(AppInstance::class.java) as AppInstance,
                    container.getQualified(first) as Executor,
                    container.getQualified(second) as Executor
                )
            }
            else -> {
                val name = target as String
                val component = arg as Component
                // endSection sits in finally, so the trace section is closed even when the factory
                // throws, keeping begin and end calls paired.
                try {
                    Trace.beginSection(name)
                    return component.factory.createService(container)
                } finally {
                    Trace.endSection()
                }
            }
        }
    }

    /**
     * Kinds 5, 6, 8, 9 and 11 to 14 pass the task and callback to forwardResult, while 7 and 10
     * use forwardCompletion. Kind 16 answers a Reply, and 27 runs the commit step of a transaction
     * attempt. All other kinds finish a runner using the captured attempt task.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            5, 6, 8, 9, 11, 12, 13, 14 -> {
                target as TaskResults
                val callback = arg as ResultCallback?
                TaskResults.forwardResult(task, callback)
                return
            }
            7, 10 -> {
                target as TaskResults
                val callback = arg as ResultCallback?
                TaskResults.forwardCompletion(task, callback)
                return
            }
            16 -> {
                val reply = target as Reply
                val snapshot = arg as Snapshot?
                if (task.isSuccessful) {
                    reply.success(SnapshotMapper.toMap(snapshot))
                } else {
                    reply.error(ExceptionConverter.convert(task.exception))
                }
                return
            }
            27 -> {
                val runner = target as TransactionRunner
                val transaction = arg as Transaction
                // A failed update attempt goes to onAttemptFailed, and no commit is built.
                if (!task.isSuccessful) {
                    runner.onAttemptFailed(task)
                } else {
                    // checkState throws if this transaction was already committed, so a
                    // Transaction object can reach the commit path only once.
                    val notCommitted = !transaction.committed
                    Preconditions.checkState(notCommitted, "A transaction object cannot be used after its update callback has been invoked.")
                    val writeError = transaction.lastWriteError
                    // A recorded write error becomes a failed commit task without sending any
                    // writes.
                    val commitTask: Task<Any?> = if (writeError != null) {
                        Tasks.forException(writeError)
                    } else {
                        // Every document that was read but not written gets a VerifyMutation with
                        // its read precondition. For example, reads of A and B with a mutation on
                        // A add one VerifyMutation, for B.
                        val unwritten = HashSet<Any?>(transaction.readVersions.keys)
                        for (item in transaction.mutations) {
                            unwritten.remove((item as Mutation).key)
                        }
                        for (key in unwritten) {
                            val documentKey = key as DocumentKey
                            transaction.mutations.add(VerifyMutation(documentKey, transaction.precondition(documentKey)))
                        }
                        // committed is set before the request is built, so any later pass through
                        // this branch fails the checkState above.
                        transaction.committed = true
                        val datastore = transaction.datastore
                        val mutations = transaction.mutations
                        val builder = CommitRequest.newBuilder()
                        val databaseName = datastore.serializer.databaseName as String
                        // copyOnWrite is called before every change to builder.instance, including
                        // once per write in the loop below.
                        builder.copyOnWrite()
                        CommitRequest.setDatabase(builder.instance as CommitRequest, databaseName)
                        for (item in mutations) {
                            val mutation = item as Mutation
                            val write = datastore.serializer.encodeMutation(mutation)
                            builder.copyOnWrite()
                            CommitRequest.addWrites(builder.instance as CommitRequest, write)
                        }
                        val channel = datastore.channel
                        // This is double-checked lazy initialization. The unlocked read skips the
                        // lock once commitMethod is cached, and the second read inside the lock
                        // stops two threads from each building a descriptor.
                        var method = ServiceMethods.commitMethod
                        if (method == null) {
                            synchronized(ServiceMethods::class.java) {
                                method = ServiceMethods.commitMethod
                                if (method == null) {
                                    val methodBuilder = MethodDescriptor.newBuilder()
                                    methodBuilder.type = MethodType.UNARY
                                    methodBuilder.fullMethodName =
                                        MethodDescriptor.generateFullMethodName("google.firestore.v1.Firestore", "Commit")
                                    methodBuilder.sampledToLocalTracing = true
                                    val defaultRequest = CommitRequest.getDefaultInstance()
                                    val registry = MarshallerSupport.registry
                                    methodBuilder.requestMarshaller = MessageMarshaller(defaultRequest)
                                    val defaultResponse = CommitResponse.getDefaultInstance()
                                    methodBuilder.responseMarshaller = MessageMarshaller(defaultResponse)
                                    method = methodBuilder.build()
                                    ServiceMethods.commitMethod = method
                                }
                            }
                        }
                        // channelTask is continued with a ChannelContinuation on the provider's
                        // queue executor. An RpcCompletionListener is then given the channel,
                        // source and request. source's task is mapped by TaskContinuation and then
                        // ResultContinuation, and that chain is the commitTask.
                        val request = builder.build() as CommitRequest
                        val source = TaskCompletionSource<Any?>()
                        val callProvider = channel.callProvider
                        (callProvider.channelTask as Task<Any?>)
                            .continueWithTask(
                                (callProvider.asyncQueue as AsyncQueue).executor,
                                ChannelContinuation(15, callProvider, method)
                            )
                            .addOnCompleteListener(
                                channel.asyncQueue.executor,
                                RpcCompletionListener(channel, source, request, 17)
                            )
                        source.task.continueWith(datastore.asyncQueue.executor, TaskContinuation(datastore, 29))
                            .continueWithTask(TaskExecutors.direct, ResultContinuation(11))
                    }
                    // Commit completion is handled by a new adapter of kind 28, which lands in the
                    // else branch below with this attempt task as arg.
                    commitTask.addOnCompleteListener((runner.asyncQueue as AsyncQueue).executor, CallbackAdapter(28, runner, task))
                }
                return
            }
            else -> {
                val runner = target as TransactionRunner
                val attempt = arg as Task<*>
                // On success, the runner's result is set to the original attempt task's result,
                // not to the commit task's result.
                if (task.isSuccessful) {
                    (runner.resultSource as TaskCompletionSource<Any?>).setResult(attempt.result)
                } else {
                    runner.onAttemptFailed(task)
                }
                return
            }
        }
    }

    /**
     * Sends the message and converted details to the sink, then cancels the handler, so the sink
     * sees the error before cancellation.
     */
    override fun onFailure(e: Exception) {
        val handler = target as StreamHandler
        val sink = arg as StreamSink
        val details = ErrorUtils.toDetails(e)
        sink.error(e.message, details)
        handler.onCancel()
    }

    /**
     * Completes source with an AggregateResult built from the query and the task's map, or with
     * the task's exception. Returns null either way.
     */
    override fun then(task: Task<Any?>): Any? {
        val query = target as AggregateQuery
        val source = arg as TaskCompletionSource<Any?>
        if (task.isSuccessful) {
            source.setResult(AggregateResult(query, task.result as Map<*, *>?))
        } else {
            source.setException(task.exception!!)
        }
        return null
    }

    /**
     * Loads up to loadBatchSize events: first at the context's priority, then at each other
     * priority in enum order using the remaining room. It then attaches metadata rows to the
     * loaded events.
     */
    override fun queryEvents(database: Any?): ArrayList<*> {
        val repo = target as EventStore
        val schedulerContext = arg as TransportContext
        val db = database as SQLiteDatabase
        val config = repo.config
        val events = repo.loadEvents(db, schedulerContext, config.loadBatchSize)
        for (priority in Priority.values()) {
            if (priority != schedulerContext.priority) {
                // The remaining room shrinks as events are added. For example, a batch size of 100
                // with 60 loaded leaves 40 for the next priority, and a result of 0 or less stops
                // the loop.
                val limit = config.loadBatchSize - events.size
                if (limit <= 0) {
                    break
                }
                events.addAll(
                    repo.loadEvents(db, schedulerContext.withPriority(priority), limit))
            }
        }
        val rows = HashMap<Long, MutableSet<Metadata>>()
        // Builds the IN clause with commas between ids. For example, ids 4 and 9 give event_id IN
        // (4,9), with no comma after the last index.
        val sb = StringBuilder("event_id IN (")
        for (i in events.indices) {
            sb.append((events[i] as PersistedEvent).id)
            if (i < events.size - 1) {
                sb.append(',')
            }
        }
        sb.append(')')
        val cursor = db.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            sb.toString(),
            null, null, null, null
        )
        try {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // Groups metadata rows by event id, creating the set the first time an id is seen.
                val set = rows.getOrPut(id) { HashSet() }
                set.add(Metadata(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a row throws.
            cursor.close()
        }
        // ListIterator.set replaces each event in place with a rebuilt copy carrying its metadata.
        // Events with no metadata rows stay as they were loaded.
        val listIter = events.listIterator()
        while (listIter.hasNext()) {
            val event = listIter.next() as PersistedEvent
            val id = event.id
            if (rows.containsKey(id)) {
                val builder = event.event.toBuilder()
                for (metadata in rows[id]!!) {
                    builder.addMetadata(metadata.name, metadata.value)
                }
                listIter.set(PersistedEvent(id, event.transportContext, builder.build()))
            }
        }
        return events
    }

    /**
     * RUN_KIND_DELETE is the kind value that run() treats as a delete; every other kind records
     * drops.
     */
    private companion object {
        const val RUN_KIND_DELETE = 0
    }
}
