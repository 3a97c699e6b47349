/*
 * Exercises DeferredTaskRunnable, which takes a payload and a kind number and runs a different
 * action for each kind, either by calling run() directly or, through onQueue, on an AsyncQueue.
 * Each test builds the payload a kind expects, runs it, then checks the side effects: listeners
 * reached, fields set or cleared, rows written or deleted, logs, or the exception thrown. The
 * shared events list collects what callbacks record, and its order matters to several assertions.
 * JUnit builds a new instance for each test method, so the list, queue and database start fresh
 * every time.
 */
package app.backpress

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import app.auth.User
import app.bridge.DelegateHolder
import async.*
import camera.*
import com.google.android.gms.tasks.Tasks
import core.*
import holders.ValueHolder
import java.util.concurrent.*
import local.*
import marshalling.MessageMarshaller
import model.DocumentKey
import mutation.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import remote.*

@RunWith(RobolectricTestRunner::class)
class DeferredTaskRunnableTest {
    private val context = RuntimeEnvironment.getApplication()
    // Side effects recorded by callbacks, in the order they happen; some assertions index into it
    // or read its last entry.
    private val events = ArrayList<Any?>()
    private val queue = AsyncQueue()
    // Opened on the test application; tests write its tables directly with SQL and read them back.
    private val database = LocalDatabase(context, null)

    // Runs on the calling thread, so an exception from the kind's action reaches assertThrows
    // unwrapped.
    private fun run(payload: Any?, kind: Int) = DeferredTaskRunnable(payload, kind).run()
    // Runs the payload on the queue's thread and blocks until it finishes; it is used for the
    // backfill, garbage collection and timer kinds.
    private fun onQueue(payload: Any?, kind: Int) = Tasks.await(queue.submit { run(payload, kind) })

    @Test
    fun flushesEngineAndForwards() {
        val component = EngineComponent(Engine())
        val collector = callbacks.ResultCollector().also { component.getEngine().getChannel().listeners.add(it) }
        // Kind 0 passes the pending items to the engine channel's listeners in order, then empties
        // the pending list.
        component.pending.addAll(listOf("a", "b"))
        run(component, 0)
        assertEquals(listOf("a", "b"), collector.results)
        assertTrue(component.pending.isEmpty())

        val platform = io.flutter.plugin.platform.PlatformViewsController()
        val image = AutoCloseable {}
        val source = imaging.ImageSource(object : D.ImageProxy { override fun acquireLatestImage() = image })
        val pipeline = Pipeline { events.add("refreshed") }
        // Kind 1 performs the action, which records "performed" first.
        run(dispatch.DeferredAction { events.add("performed") }, 1)
        // Kind 2 turns hardware rendering off on the platform views controller.
        run(platform, 2)
        // Kind 4 runs only the inner handler's action: "delegate" reaches the events list, but
        // "self" never does.
        run(handlers.LinkedHandler(handlers.LinkedHandler(null) { events.add("delegate") }) { events.add("self") }, 4)
        // The tracker is added to events before kind 9 runs, landing at index 2 after "performed"
        // and "delegate"; its state is then expected to be the supplier's "open".
        run(CameraController(StateTracker { "open" }).also { events.add(it.tracker) }, 9)
        // Kind 10 stores the image returned by acquireLatestImage as the source's latest.
        run(source, 10)
        // Kind 14 forwards a camera access priorities change to the wrapped AvailabilityCallback.
        run(availability.AvailabilityForwarder(object : CameraManager.AvailabilityCallback() {
            override fun onCameraAccessPrioritiesChanged() { events.add("priorities") }
        }), 14)
        run(pipeline, 21)
        assertFalse(platform.hardwareRendering)
        assertEquals("open", (events[2] as StateTracker).state)
        assertSame(image, source.latest)
        // Only the strings are compared, which skips the tracker, and their order is the order of
        // the runs.
        assertEquals(listOf("performed", "delegate", "priorities", "refreshed"), events.filterIsInstance<String>())
        // Kind 3 dereferences its payload, so null throws, while a Placeholder runs without error.
        assertThrows(NullPointerException::class.java) { run(null, 3) }
        run(support.Placeholder(), 3)

        val drained = java.io.ByteArrayInputStream(ByteArray(10_000))
        // Kind 5 reads the stream to its end, so none of its 10,000 bytes remain available.
        run(drained, 5)
        assertEquals(0, drained.available())
    }

    @Test
    fun runsTransactionAttempts() {
        val backend = backend.FirestoreBackend()
        // A datastore wired to the test backend through a channel task that has already completed,
        // with every part using the shared queue.
        val datastore = x3.Datastore(x3.RemoteSerializer("db"), x3.GrpcConnection(x3.CallProvider(Tasks.forResult(grpc.Channel(backend)), queue), queue), queue, x3.CredentialsProvider())
        // Each attempt records its transaction and adds one set write; the value of the returned
        // task becomes the runner's result.
        val runner = transaction.TransactionRunner(queue, RequestSource(datastore)) { tx ->
            events.add(tx)
            tx.mutations.add(SetOp(DocumentKey("c/a"), mapOf("v" to 1), docs.WriteOptions.OVERWRITE))
            Tasks.forResult("result")
        }
        runner.run()
        // Only one transaction is recorded and it is committed, so the first attempt succeeded and
        // its write reached the backend.
        assertEquals("result", Tasks.await(runner.resultSource.task))
        assertEquals(setOf(DocumentKey("c/a")), backend.documents.keys)
        assertTrue((events.single() as Transaction).committed)
        // An IllegalStateException is not an ABORTED FirestoreException, so onAttemptFailed fails
        // the result after one attempt instead of retrying.
        val failing = transaction.TransactionRunner(queue, RequestSource(datastore)) { Tasks.forException<Any>(IllegalStateException("bad update")) }
        failing.run()
        // Tasks.await wraps the result's exception in an ExecutionException, and that exception
        // has the function's error as its own cause, so the message sits two causes down.
        assertEquals("bad update", runCatching { Tasks.await(failing.resultSource.task) }.exceptionOrNull()!!.cause!!.message)
    }

    @Test
    fun cameraActions() {
        val manager = context.getSystemService(CameraManager::class.java)!!
        // Adds camera "0" to the shadow manager so that openCamera can succeed.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // Kind 7 on the opened device closes it; onClosed records "closed" once the main looper
        // runs.
        manager.openCamera("0", object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) = run(device, 7)
            override fun onDisconnected(device: CameraDevice) {}
            override fun onError(device: CameraDevice, error: Int) {}
            override fun onClosed(device: CameraDevice) { events.add("closed") }
        }, Handler(Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("closed"), events)

        // Sessions built with 7, 8 and 7 end at 9, 1 and 7: a handle flagged true moves 7 to 9,
        // one flagged false moves 8 to 1, and a cancelled action leaves its session at 7.
        val sessions = listOf(HandleSession(7), HandleSession(8), HandleSession(7))
        run(pending.PendingCameraAction(CameraHandle(sessions[0], true)), 8)
        run(pending.PendingCameraAction(CameraHandle(sessions[1], false)), 8)
        run(pending.PendingCameraAction(CameraHandle(sessions[2], true)).also { it.cancelled = true }, 8)
        assertEquals(listOf(9, 1, 7), sessions.map { it.state })
        // A session built with 1 and a handle flagged true makes kind 8 throw.
        assertThrows(IllegalStateException::class.java) { run(pending.PendingCameraAction(CameraHandle(HandleSession(1), true)), 8) }

        // Kind 11 clears the pending captures even though the flush callback throws, and the
        // exception still propagates.
        val buffer = CaptureBuffer { throw IllegalStateException("flush failed") }.also { it.pending.add("capture") }
        assertThrows(IllegalStateException::class.java) { run(buffer, 11) }
        assertTrue(buffer.pending.isEmpty())
        val finished = CaptureSession { events.add(it) }
        // Kind 12 takes a set of sessions and calls each session's callback with that session.
        run(linkedSetOf(finished), 12)
        assertSame(finished, events.last())
        val state = capture.RequestState(app.futures.Completer())
        val completer = state.completer!!
        // The first kind 19 run completes the future and clears the completer; the second finds it
        // null and still runs without error.
        run(state, 19)
        run(state, 19)
        assertTrue(completer.future.isDone && state.completer == null)
        val frames = FrameQueue { events.add(it) }.also { it.pendingTask = "task"; it.pendingFrame = Frame(2) }
        // Kind 20 delivers the pending frame and clears the pending task, so the second run
        // delivers nothing.
        run(frames, 20)
        run(frames, 20)
        assertEquals(2L, (events.last() as Frame).timestampNanos)
        // The three events are "closed", the finished session and a single frame, which shows that
        // only one frame was delivered.
        assertEquals(3, events.size)
        assertNull(frames.pendingTask)
    }

    @Test
    fun drainsSerialExecutor() {
        val posted = ArrayList<Runnable>()
        // The executor hands work to a list instead of running it, so each step is run by hand.
        val serial = executors.SerialExecutor { posted.add(it) }
        serial.queue.addAll(listOf(Runnable { events.add(1) }, Runnable { events.add(2) }))
        // Kind 13 runs only the head of the queue, then posts itself again for the rest.
        run(serial, 13)
        assertEquals(listOf(1), events)
        // Running the posted item takes the second runnable; with the queue now empty, nothing
        // more is posted.
        posted.removeAt(0).run()
        assertEquals(listOf(1, 2), events)
        assertTrue(posted.isEmpty())
    }

    @Test
    fun maintainsLocalStore() {
        // The cache holds one document, c/1, at version 1, for the backfiller to find.
        val cache = r3.DocumentCache().also { c -> c.documents[DocumentKey("c/1")] = s3.Document.found(DocumentKey("c/1"), s3.SnapshotVersion(1), s3.SnapshotVersion(1), mapOf()) }
        val store = r3.LocalStore(r3.IndexManager().also { it.offsets["c"] = s3.IndexOffset.NONE }, r3.LocalDocumentsView(cache, r3.OverlayCache()))
        val backfill = ValueHolder(null, queue, r3.IndexBackfiller(database, r3.BackfillScheduler(store), r3.LocalStoreProvider(store), 10))
        // Kind 15 runs one backfill pass that logs a single written document, then schedules
        // another pass; the holder's first slot becomes a holder of the ScheduledFuture.
        onQueue(backfill, 15)
        assertEquals("Documents written: 1", ShadowLog.getLogsForTag("IndexBackfiller").last().msg)
        assertTrue((backfill.first as ValueHolder).second is ScheduledFuture<*>)

        val db = database.writableDatabase
        // Three remote documents with read times 1, 2 and 3.
        for (i in 1..3) db.execSQL("INSERT INTO remote_documents (path, read_time) VALUES (?, ?)", arrayOf("c/$i", i))
        val gc = scheduling.GarbageCollectionScheduler(GarbageCollector(database), CollectionSettings(1), queue)
        // Kind 16 starts the scheduler and runs a collection that deletes c/1 and c/2, leaving
        // only c/3, the row with the highest read time.
        onQueue(gc, 16)
        assertTrue(gc.started && gc.task is ValueHolder)
        assertEquals(listOf("c/3"), database.query("SELECT path FROM remote_documents").open().use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() })
    }

    @Test
    fun buildsOverlays() {
        val db = database.writableDatabase
        val holder = DelegateHolder(database, 0)
        val writes = MessageMarshaller(ArrayList<Mutation>())
        // User u has two queued batches: batch 1 sets c/a and batch 2 deletes c/b, each stored in
        // marshalled form.
        db.execSQL("INSERT INTO mutation_queues (uid) VALUES ('u')")
        db.execSQL("INSERT INTO mutations (uid, batch_id, mutations) VALUES ('u', 1, ?)", arrayOf(writes.stream(arrayListOf(SetOp(DocumentKey("c/a"), mapOf("v" to 1), docs.WriteOptions.OVERWRITE)))))
        db.execSQL("INSERT INTO mutations (uid, batch_id, mutations) VALUES ('u', 2, ?)", arrayOf(writes.stream(arrayListOf(DeleteOp(DocumentKey("c/b"), Condition.NONE)))))
        // With no BUILD_OVERLAYS row in data_migrations, kind 17 builds nothing.
        run(holder, 17)
        val overlays = database.cacheFor(User("u"))
        assertNull(overlays.getOverlay(DocumentKey("c/a")))
        db.execSQL("INSERT INTO data_migrations (migration_name) VALUES ('BUILD_OVERLAYS')")
        // With the migration row present, kind 17 writes an overlay for each document from the
        // queued batches, keeping each batch id, and then deletes the row.
        run(holder, 17)
        assertEquals(mapOf("v" to 1), (overlays.getOverlay(DocumentKey("c/a"))!!.mutation as SetOp).data)
        assertEquals(2, overlays.getOverlay(DocumentKey("c/b"))!!.batchId)
        assertEquals(0, database.query("SELECT * FROM data_migrations").open().use { it.count })
    }

    @Test
    fun streamsStartupAndErrors() {
        val jni = io.flutter.embedding.engine.FlutterJNI()
        // Kind 18 makes the engine loader prefetch the default font manager.
        run(startup.StartupTask(embedding.EngineLoader(jni)), 18)
        assertTrue(jni.defaultFontManagerPrefetched)

        // The backoff is advanced one step before the stream callbacks run.
        val stream = RemoteStream(queue).also { it.backoff.next() }
        run(listeners.StreamCallback(stream), 22)
        val check = stream.healthCheck
        // A second kind 22 keeps the same health check, so the open step is not repeated;
        // afterwards the state is Open and the backoff delay is 1000 ms.
        run(listeners.StreamCallback(stream), 22)
        assertEquals(StreamState.Open to 1000L, stream.state to stream.backoff.currentDelayMillis)
        assertSame(check, stream.healthCheck)
        assertTrue(ShadowLog.getLogsForTag("RemoteStream").first().msg.endsWith("Stream is open"))

        val tracker = ConnectivityTracker().also { it.state = 1; it.timer = "timer" }
        // Kind 23 moves the tracker from state 1 to 3 and drops its timer; a second run, no longer
        // in state 1, throws.
        run(tracker, 23)
        assertEquals(3 to null, tracker.state to tracker.timer)
        assertThrows(IllegalStateException::class.java) { run(tracker, 23) }

        // Kind 24 rethrows an Error payload as a new OutOfMemoryError with the payload as its
        // cause, and wraps any other throwable in a RuntimeException.
        val oom = assertThrows(OutOfMemoryError::class.java) { run(OutOfMemoryError(), 24) }
        assertTrue(oom.cause is OutOfMemoryError)
        val cause = IllegalStateException()
        assertSame(cause, assertThrows(RuntimeException::class.java) { run(cause, 24) }.cause)
    }

    @Test
    fun firesDelayedTasksWhilePending() {
        val ran = CountDownLatch(1)
        // With a zero delay the task fires at once on the queue, and the latch waits for it.
        val handle = queue.schedule(TimerId.INDEX_BACKFILL, 0) { events.add("fired"); ran.countDown() }
        ran.await(5, TimeUnit.SECONDS)
        // After the task has fired, kind 25 adds no second event and clears the handle's second
        // slot; running it again then throws.
        onQueue(handle, 25)
        assertEquals(listOf("fired"), events)
        assertNull(handle.second)
        assertThrows(IllegalStateException::class.java) { run(handle, 25) }
    }
}
