/*
 * Drives CallbackAdapter, built with different leading integers and collaborators, through capture
 * pipelines, session start, event and failure forwarding, aggregate queries, event-store cleanup
 * and queries, renderer setup, service creation, task-outcome forwarding and transaction commits.
 * Most tests wire real collaborators around fakes and check what lands in events or in the backing
 * stores. The event-store helpers insert raw rows, so tests control ids, context links and
 * priorities directly. The transaction tests share one async queue and a fake backend whose
 * documents map shows what was committed.
 */
package app.dispatch

import android.content.ContentValues
import android.graphics.SurfaceTexture
import android.view.Surface
import backend.FirestoreBackend
import base.*
import bridge.*
import camera.*
import capture.*
import com.google.android.gms.tasks.*
import components.*
import core.AppInstance
import core.Transaction
import deferred.DeferredHandler
import eventstore.*
import gl.JpegSnapshot
import java.util.concurrent.*
import m3.FirestoreException
import messages.*
import model.DocumentKey
import mutation.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import output.OutputResult
import platform.LibraryVersion
import priority.Priority
import processing.SurfaceProcessor
import transaction.TransactionRunner
import transport.TransportContext
import x3.*

@RunWith(RobolectricTestRunner::class)
class CallbackAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = ArrayList<Any?>()
    // Shared callback that records successes and errors in events in arrival order.
    private val callback = object : ResultCallback {
        override fun onSuccess(result: Any?) { events.add(result) }
        override fun onError(error: Exception) { events.add(error) }
    }

    // Wraps a capture use case whose pipeline may be null, plus one capture config holding the
    // given options, in kind 25.
    private fun capture(options: Map<String, Any?>, pipeline: CapturePipeline?) =
        CallbackAdapter(25, CaptureCoordinator(CaptureHost(CaptureUseCase().also { it.pipeline = pipeline })), arrayListOf(CaptureConfig(OptionBundle(options))))

    @Test
    fun relaysCapturesAndStartsSessions() {
        val result = OutputResult(null)
        // The adapter hands its own stored result to the listener, not the one passed to
        // onSuccess.
        CallbackAdapter(0, result, ResultListener { events.add(it) }).onSuccess(OutputResult(null))
        assertSame(result, events.single())

        val pipeline = CapturePipeline(SurfaceProcessor())
        val defaults = capture(emptyMap(), pipeline).apply(null).get(5, TimeUnit.SECONDS) as JpegSnapshot
        val given = capture(mapOf(CaptureConfig.OPTION_JPEG_QUALITY to 70, CaptureConfig.OPTION_ROTATION to 90), pipeline).apply(null).get() as JpegSnapshot
        // Without options the snapshot uses quality 100 and rotation 0, and explicit values of 70
        // and 90 pass through.
        assertEquals(listOf(100, 0, 70, 90), listOf(defaults.quality, defaults.rotationDegrees, given.quality, given.rotationDegrees))
        // A null pipeline fails the returned future at once with a message saying the pipeline is
        // not ready.
        val failed = capture(emptyMap(), null).apply(null)
        assertTrue(failed.isDone)
        assertEquals("Failed to take picture: pipeline is not ready.", assertThrows(ExecutionException::class.java) { failed.get() }.cause!!.message)

        val session = session.CaptureSession()
        val surface = Surface(SurfaceTexture(0))
        // Starting the session completes with null, sets its state to started and leaves the
        // surface released.
        assertNull(CallbackAdapter(3, session, CaptureStage(listOf(surface))).apply(null).get())
        assertEquals("started", session.state)
        assertFalse(surface.isValid)
    }

    @Test
    fun forwardsEventsHandlersAndFailures() {
        val state = appcore.StreamState().also { it.pending = true }
        val event = messages.Event("e", null)
        // Forwarding an event to the sink also clears the stream's pending flag.
        CallbackAdapter(0, state, EventSink { events.add(it) }).onEvent(event)
        assertFalse(state.pending)
        // Handling runs the first deferred handler and then the second.
        CallbackAdapter(0, DeferredHandler { events.add("first") }, DeferredHandler { events.add("second") }).handle { null }
        // The failure reaches the sink as its message and lower-case code, and the stream handler
        // is cancelled after that.
        CallbackAdapter(0, listeners.StreamHandler { events.add("cancelled") }, streams.StreamSink { m, d -> events.add(m to d["code"]) })
            .onFailure(FirestoreException("gone", m3.FirestoreErrorCode.NOT_FOUND))
        assertEquals(listOf(event, "first", "second", "gone" to "not-found", "cancelled"), events)

        val query = AggregateQuery("c", listOf("count"))
        val source = TaskCompletionSource<Any?>()
        // A successful aggregate task completes the source with an AggregateResult holding the
        // returned map, and a failed task passes its exception on unchanged.
        CallbackAdapter(0, query, source).then(Tasks.forResult(mapOf("count" to 3)))
        assertEquals(mapOf("count" to 3), (source.task.result as AggregateResult).data)
        val failing = TaskCompletionSource<Any?>()
        CallbackAdapter(0, query, failing).then(Tasks.forException(IllegalStateException("x")))
        assertTrue(failing.task.exception is IllegalStateException)
    }

    // One event store shared by the event tests below.
    private val store = EventStore(context, null, EventStoreConfig(3))

    // Inserts a raw event row and returns its row id, so tests can refer to specific events.
    private fun event(contextId: Long, name: String) = store.getDatabase().insert("events", null, ContentValues().apply {
        put("context_id", contextId); put("transport_name", name); put("payload", ByteArray(0))
    })

    // Inserts a transport context whose priority is stored as its ordinal and returns the row id.
    private fun transportContext(priority: Priority) = store.getDatabase().insert("transport_contexts", null, ContentValues().apply {
        put("backend_name", "cct"); put("priority", priority.ordinal)
    })

    @Test
    fun deletesEventsAndRecordsDrops() {
        val ids = List(3) { event(1, "e$it") }
        // An empty id list deletes nothing, and the next run deletes the first two events, leaving
        // only the third.
        CallbackAdapter(0, EventUploader(store, store), emptyList<Long>()).run()
        CallbackAdapter(0, EventUploader(store, store), ids.take(2)).run()
        // Kind 1 records dropped counts per log source, and two reports for the same source add
        // up: 4 + 2 = 6 under INVALID_PAYLOD.
        CallbackAdapter(1, EventUploader(store, store), hashMapOf("log" to 4)).run()
        CallbackAdapter(1, EventUploader(store, store), hashMapOf("log" to 2)).run()
        val db = store.getDatabase()
        db.rawQuery("SELECT _id FROM events", null).use { assertTrue(it.moveToFirst() && it.getLong(0) == ids[2] && it.count == 1) }
        db.rawQuery("SELECT reason, events_dropped_count FROM log_event_dropped WHERE log_source = 'log'", null).use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf(metrics.DropReason.INVALID_PAYLOD.ordinal.toLong(), 6L), listOf(it.getLong(0), it.getLong(1)))
        }
    }

    @Test
    fun queriesEventsWithMetadata() {
        val high = transportContext(Priority.HIGHEST)
        val low = transportContext(Priority.DEFAULT)
        // The four events get ids 1 to 4 in insertion order, so the metadata row for event 2
        // belongs to high1.
        event(low, "low1"); event(high, "high1"); event(high, "high2"); event(low, "low2")
        store.getDatabase().insert("event_metadata", null, ContentValues().apply { put("event_id", 2); put("name", "k"); put("value", "v") })
        // Querying for the highest-priority context yields high1, high2 and then low1, and low2 is
        // not returned.
        val loaded = CallbackAdapter(0, store, TransportContext("cct", null, Priority.HIGHEST)).queryEvents(store.getDatabase())
            .map { it as PersistedEvent }
        assertEquals(listOf("high1", "high2", "low1"), loaded.map { it.event.transportName })
        assertEquals(mapOf("k" to "v"), loaded[0].event.metadata)
        assertEquals(Priority.DEFAULT, loaded[2].transportContext.priority)
    }

    @Test
    fun initialisesRendererAndSwitchesInputFormat() {
        val processor = SurfaceProcessor()
        val completer = app.futures.Completer()
        // initRenderer returns the label Init GlRenderer and completes the completer with null
        // once setup is done.
        assertEquals("Init GlRenderer", CallbackAdapter(processor, DynamicRangeInfo(1, 8)).initRenderer(completer))
        assertNull(completer.future.get(5, TimeUnit.SECONDS))
        val dual = dualgl.DualGlProcessor()
        val dualDone = app.futures.Completer()
        // The dual processor's renderer is marked initialized once its completer finishes.
        CallbackAdapter(dual, DynamicRangeInfo(1, 8)).initRenderer(dualDone)
        dualDone.future.get(5, TimeUnit.SECONDS)
        assertTrue(dual.renderer.initialized.get())

        // Runs one camera-state change on the processor's executor and waits up to five seconds
        // for it.
        fun change(yuvRequested: Boolean, yuvAvailable: Boolean) = CompletableFuture<Unit>().also { done ->
            processor.executeSafely({
                CallbackAdapter(0, processor, StreamRequest(OutputConfig(yuvRequested))).onCameraStateChanged(CameraState(yuvAvailable))
                done.complete(Unit)
            }, {})
        }.get(5, TimeUnit.SECONDS)
        // Requesting YUV while the camera cannot supply it builds no program; once both agree, YUV
        // is chosen with a single program build even after a repeated change, and dropping the
        // request returns to DEFAULT.
        change(true, false)
        assertEquals(0, processor.renderer.programBuilds)
        change(true, true)
        change(true, true)
        assertEquals(gl.InputFormat.YUV to 1, processor.renderer.inputFormat to processor.renderer.programBuilds)
        change(false, true)
        assertEquals(gl.InputFormat.DEFAULT, processor.renderer.inputFormat)
        // Calling onCameraStateChanged off the processor's executor throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            CallbackAdapter(0, processor, StreamRequest(OutputConfig(true))).onCameraStateChanged(CameraState(true))
        }
    }

    @Test
    fun createsServices() {
        val app = AppInstance.initialize(context, "services")
        val first = Qualified("background", Executor::class.java)
        val second = Qualified("blocking", Executor::class.java)
        val executors = listOf(Executor {}, Executor {})
        // The container serves the context and app by class and the two executors by qualifier.
        val container = ComponentContainer(mapOf(android.content.Context::class.java to context, AppInstance::class.java to app),
            mapOf(first to executors[0], second to executors[1]))
        assertEquals(LibraryVersion("lib", context.packageName),
            CallbackAdapter(15, "lib", platform.VersionExtractor { it.packageName }).createService(container))
        // Kind 17 resolves the two qualified executors into the background service in the order
        // given.
        val service = CallbackAdapter(17, first, second).createService(container) as services.BackgroundService
        assertEquals(listOf(app, executors[0], executors[1]), listOf(service.app, service.backgroundExecutor, service.blockingExecutor))
        // Kind 0 runs the component lambda against the container.
        assertSame(app, CallbackAdapter(0, "component", Component { it.get(AppInstance::class.java) }).createService(container))
    }

    @Test
    fun forwardsTaskOutcomes() {
        val failure = IllegalStateException("failed")
        // Kinds 5 and 7 both get a value, but only 5 forwards it while 7 forwards null; kind 10
        // forwards the failure itself.
        CallbackAdapter(5, handlers.TaskResults(), callback).onComplete(Tasks.forResult("value"))
        CallbackAdapter(7, handlers.TaskResults(), callback).onComplete(Tasks.forResult("value"))
        CallbackAdapter(10, handlers.TaskResults(), callback).onComplete(Tasks.forException(failure))
        val reply = object : Reply {
            override fun success(result: Any?) { events.add(result) }
            override fun error(error: Map<String, Any?>) { events.add(error) }
        }
        // Kind 16 replies with the snapshot's path and data on success, and with a code and
        // message map on a Firestore failure.
        CallbackAdapter(16, reply, docs.DocSnapshot("c/d", mapOf("a" to 1))).onComplete(Tasks.forResult(null))
        CallbackAdapter(16, reply, null).onComplete(Tasks.forException(FirestoreException("no", m3.FirestoreErrorCode.ABORTED)))
        assertEquals(listOf("value", null, failure, mapOf("path" to "c/d", "data" to mapOf("a" to 1)),
            mapOf("code" to "aborted", "message" to "no")), events)
    }

    private val backend = FirestoreBackend()
    private val queue = async.AsyncQueue()
    // Datastore wired to the fake backend through a gRPC channel task and the shared async queue.
    private val datastore = Datastore(RemoteSerializer("projects/p/databases/(default)"),
        GrpcConnection(CallProvider(Tasks.forResult(grpc.Channel(backend)), queue), queue), queue, CredentialsProvider())

    private fun runner() = TransactionRunner(queue, remote.RequestSource(datastore)) { Tasks.forResult(null) }

    // Completes the given attempt through kind 27, then waits for the runner's result, catching
    // any failure so callers can inspect the task.
    private fun commit(transaction: Transaction, attempt: Task<Any?> = Tasks.forResult("attempt")): Task<Any?> {
        val runner = runner()
        CallbackAdapter(27, runner, transaction).onComplete(attempt)
        return runner.resultSource.task.also { runCatching { Tasks.await(it) } }
    }

    private fun write(path: String) = SetOp(DocumentKey(path), mapOf("v" to path), docs.WriteOptions.OVERWRITE)

    @Test
    fun commitsTransactions() {
        // A plain write commits, and the runner yields the attempt's result.
        assertEquals("attempt", commit(Transaction(datastore).also { it.mutations.add(write("c/a")) }).result)
        // Reading c/a at version 1 and c/b as missing, then writing only c/b, makes the commit add
        // a verify mutation for c/a with update time 1.
        val read = Transaction(datastore).also {
            it.readVersions.putAll(mapOf(DocumentKey("c/a") to s3.SnapshotVersion(1), DocumentKey("c/b") to s3.SnapshotVersion.NONE))
            it.mutations.add(write("c/b"))
        }
        assertTrue(commit(read).isSuccessful)
        val verify = read.mutations.single { it is VerifyMutation }
        assertEquals(listOf(DocumentKey("c/a"), 1L), listOf(verify.key, verify.precondition.updateTime))
        assertEquals(setOf(DocumentKey("c/a"), DocumentKey("c/b")), backend.documents.keys)
        // Committing the same transaction a second time throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { CallbackAdapter(27, runner(), read).onComplete(Tasks.forResult(null)) }

        // A read version for c/b that no longer matches fails with FAILED_PRECONDITION, an earlier
        // write error is reported instead of committing, and a failed attempt passes its exception
        // on; none of these adds documents, so the backend still holds two.
        val stale = Transaction(datastore).also { it.readVersions[DocumentKey("c/b")] = s3.SnapshotVersion(1); it.mutations.add(write("c/c")) }
        val errored = Transaction(datastore).also { it.lastWriteError = IllegalArgumentException("bad write"); it.mutations.add(write("c/d")) }
        assertEquals(m3.FirestoreErrorCode.FAILED_PRECONDITION, (commit(stale).exception as FirestoreException).code)
        assertTrue(commit(errored).exception is IllegalArgumentException)
        assertTrue(commit(Transaction(datastore), Tasks.forException(IllegalStateException())).exception is IllegalStateException)
        assertEquals(2, backend.documents.size)
        val down = IllegalStateException("no channel")
        // A datastore whose channel task failed reports that same exception from the commit.
        val offline = Datastore(datastore.serializer, GrpcConnection(CallProvider(Tasks.forException(down), queue), queue), queue, CredentialsProvider())
        assertSame(down, commit(Transaction(offline).also { it.mutations.add(write("c/e")) }).exception)
    }
}
