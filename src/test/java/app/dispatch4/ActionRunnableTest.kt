/*
 * Checks ActionRunnable, which takes an integer kind, a target and an argument and, when run,
 * carries out the action that the kind selects on that target. Each test builds a real target,
 * runs one action through the run helper, and then checks the side effects: values gathered in
 * events, runnables held in posted, or state left on the target itself. The queue executor never
 * runs work when it is called; it stores each runnable in posted, so a test can first check that
 * nothing was scheduled and then run the single posted task to see the callback delivered. JUnit
 * builds a new instance for each test method, so events, posted and the store fields start fresh
 * in every test.
 */
package app.dispatch4

import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.CameraManager
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import app.auth.User
import app.callbacks.EventCallback
import app.camera.*
import app.client.*
import app.compat.CameraAccessFailure
import app.compat.CameraManagerWrapper
import app.core.CameraIdentifier
import app.core.CameraUnavailableException
import app.dispatch3.*
import app.events.ValueSink
import app.futures.Completer
import app.imaging.WriterState
import app.mutation.Mutation
import app.mutation.MutationBatch
import app.observable.ObservedValue
import app.presence.CameraPresenceSource
import app.store.*
import app.tasks.ListenerEntry
import app.text.TypefaceTarget
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.F_2
import com.google.common.util.concurrent.SettableFuture
import com.google.firebase.firestore.FirebaseFirestore
import encoder.EncodeFailure
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executor
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import remote.RemoteStore
import remote.StreamState

@RunWith(RobolectricTestRunner::class)
class ActionRunnableTest {
    /**
     * Runnables handed to queue wait here until a test runs them by hand, which makes each
     * asynchronous callback delivery an explicit step in the test.
     */
    private val posted = ArrayList<Runnable>()
    private val queue = Executor { posted.add(it) }
    /**
     * Shared sink for everything the callbacks and listeners below receive; tests assert its exact
     * contents and order, so any extra or missing delivery fails them.
     */
    private val events = ArrayList<Any?>()
    /**
     * Records output configs, encoded data and failures into events; onEncodeStop records nothing,
     * so no test can observe a stop.
     */
    private val callback = object : EncoderCallback {
        override fun onOutputConfig(config: OutputConfig) { events.add(config) }
        override fun onEncodedData(data: EncodedData) { events.add(data) }
        override fun onFailure(failure: EncodeFailure) { events.add(failure) }
        override fun onEncodeStop() {}
    }
    private val observer = ValueObserver { events.add(it) }

    /**
     * Builds a new ActionRunnable for each call and runs it at once on the test thread, so every
     * side effect is visible on the next line.
     */
    private fun run(kind: Int, target: Any?, argument: Any?) = ActionRunnable(kind, target, argument).run()

    /**
     * Wires the encoder to callback and to the deferring queue, then sets its state field directly
     * so a test can start from any state without driving the encoder there; the default
     * VideoConfig(10, 30) supplies the 10 later expected as the time-lapse fps.
     */
    private fun encoder(state: Int, config: Any = VideoConfig(10, 30)) =
        MediaEncoder("VideoEncoder", config, true, callback, queue).also { it.state = state }

    @Test
    fun encoderErrors() {
        val encoder = encoder(2)
        val completer = Completer()
        // Kind 0 must remove the given completer from pendingCompleters, which leaves the list
        // empty here because it held only that one.
        encoder.pendingCompleters.add(completer)
        run(0, encoder, completer)
        assertTrue(encoder.pendingCompleters.isEmpty())

        // Built reflectively from two int arguments and a message; both the message and this exact
        // exception object must reach the EncodeFailure unchanged.
        val error = ReflectionHelpers.callConstructor(
            MediaCodec.CodecException::class.java, ClassParameter.from(Int::class.java, 1),
            ClassParameter.from(Int::class.java, 1), ClassParameter.from(String::class.java, "codec died"))
        // An encoder in state 1 ignores a codec error: its state stays 1 and nothing is posted to
        // the queue.
        val idle = encoder(1)
        run(4, CodecCallback(idle), error)
        assertEquals(1, idle.state)
        assertTrue(posted.isEmpty())
        // In state 2 the same error moves the encoder to state 8 at once, but callback sees the
        // failure only after the one posted task runs.
        run(4, CodecCallback(encoder), error)
        assertEquals(8, encoder.state)
        posted.single().run()
        val failure = events.single() as EncodeFailure
        assertEquals("codec died", failure.message)
        assertSame(error, failure.cause)
        // In state 10 the error is not handled quietly; kind 4 throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(4, CodecCallback(encoder(10)), error) }
    }

    @Test
    fun formatChangeIsRepostedWithTimeLapseKeys() {
        val format = MediaFormat()
        // With codecReset set, a format change is dropped and nothing is posted.
        val reset = CodecCallback(encoder(2)).also { it.codecReset = true }
        run(5, reset, format)
        assertTrue(posted.isEmpty())
        // Otherwise the MediaFormat is changed in place before it is posted: time-lapse is enabled
        // and the fps comes from the first VideoConfig value, 10; the same object then reaches
        // onOutputConfig once the posted task runs.
        run(5, CodecCallback(encoder(2)), format)
        assertEquals(1, format.getInteger("time-lapse-enable"))
        assertEquals(10, format.getInteger("time-lapse-fps"))
        posted.single().run()
        assertSame(format, (events.single() as OutputConfig).format)

        // Kinds 7 and 8 pass their argument straight to the target, and it reaches events without
        // queue being used.
        val data = object : EncodedData {}
        run(7, callback, data)
        assertSame(data, events.last())
        val surface = Surface(SurfaceTexture(0))
        run(8, SurfaceListener { events.add(it) }, surface)
        assertSame(surface, events.last())
    }

    @Test
    fun observableValues() {
        val value = ObservedValue(3)
        // The entry pairs the observer with the deferring queue, yet the value lands in events
        // without any posted task being run, the same as kind 3's direct call.
        run(1, mapOf(observer to queue).entries.single(), value)
        run(3, observer, value)
        assertEquals(listOf(value, value), events)
        val registry = ObserverRegistry(value).also { it.observers[observer] = queue }
        // Kind 2 removes the given observer from the registry's observers map.
        run(2, registry, observer)
        assertTrue(registry.observers.isEmpty())
    }

    @Test
    fun streamPumps() {
        val out = ByteArrayOutputStream()
        // Kind 9 copies every byte of the input stream into the output stream.
        run(9, ByteArrayInputStream("embed".toByteArray()), out)
        assertEquals("embed", out.toString())
        // The system cat command echoes stdin, so reading its output shows what kind 16 wrote;
        // readText returns only at end of stream, which needs cat's stdin to be closed after the
        // copy.
        val process = ProcessBuilder("cat").start()
        run(16, process, ByteArrayInputStream("parse".toByteArray()))
        assertEquals("parse", process.inputStream.bufferedReader().readText())
        // Kind 17 calls startTotalCount on the counter and stores its getTotalCount result, 42, on
        // the processor.
        val processor = AsyncProcessor()
        run(17, processor, object : TotalCounter {
            override fun startTotalCount() { events.add("started") }
            override fun getTotalCount() = 42L
        })
        assertEquals(listOf("started"), events)
        assertEquals(42L, processor.totalCount)
    }

    @Test
    fun futurePlumbing() {
        val input = SettableFuture.create<Any?>().also { it.set("done") }
        val future = F_2()
        // This constructor takes the future first and no kind; running it copies the already set
        // result of input into future.
        ActionRunnable(future, 0, input).run()
        assertEquals("done", future.get())
        // Kind 11 adds a listener entry to the completed future; the entry's executor is
        // Runnable::run, so the listener runs on this thread straight away.
        run(11, future, ListenerEntry({ events.add("listener") }, Runnable::run))
        assertEquals(listOf("listener"), events)
    }

    @Test
    fun forwards() {
        run(12, TypefaceTarget { events.add(it) }, Typeface.DEFAULT)
        val end = object : ValueSink(null) { override fun accept(value: Any?) { events.add(value) } }
        // Kind 13 hands the value to the sink's delegate, end, and not to the outer sink, whose
        // accept would throw through fail.
        run(13, object : ValueSink(end) { override fun accept(value: Any?) = fail() }, "value")
        val event = StoreEvent("added")
        // Kind 15 passes the event through the wrapper and the registration down to the
        // EventCallback.
        run(15, ListenerWrapper(ListenerRegistration(EventCallback { events.add(it) })), event)
        val config = ConfigEvent("config")
        run(25, ConfigListener { events.add(it) }, config)
        val session = CaptureSession(7)
        run(27, SessionHandler { events.add(it) }, session)
        // All five forwards arrive in call order, and each kind passes its argument on unchanged.
        assertEquals(listOf(Typeface.DEFAULT, "value", event, config, session), events)
    }

    private fun fail(): Nothing = throw AssertionError("not the delegate")

    @Test
    fun clearsPersistence() {
        val context = RuntimeEnvironment.getApplication()
        // Creates the database file for project "app" and database "(default)" so that clearing
        // can be seen to delete it.
        val path = context.getDatabasePath("firestore.app.(default)").also { it.parentFile!!.mkdirs(); it.writeText("db") }
        val cleared = TaskCompletionSource<Any?>()
        // Kind 14 deletes the persisted data and completes the task source with success.
        run(14, FirebaseFirestore(context, "(default)", "app"), cleared)
        assertTrue(cleared.task.isSuccessful)
        assertFalse(path.exists())

        // Once the path is replaced by a non-empty directory the clear fails, and the failure is
        // reported as a StoreException on the task and not thrown.
        path.mkdirs()
        path.resolve("busy").writeText("x")
        val failed = TaskCompletionSource<Any?>()
        run(14, FirebaseFirestore(context, "(default)", "app"), failed)
        assertTrue(failed.task.exception is StoreException)
    }

    /**
     * Shared store graph for the sync tests: the local store starts on alice's mutation queue, and
     * the sync engine shares it with the remote store.
     */
    private val persistence = Persistence()
    private val alice = User("alice")
    private val localStore = LocalStore(persistence, alice)
    private val remoteStore = RemoteStore()
    private val client = StoreClient(localStore, EventManager()).also { it.syncEngine = SyncEngine(localStore, remoteStore, alice) }

    @Test
    fun awaitsPendingWrites() {
        val now = TaskCompletionSource<Any?>()
        // With no queued mutation batches, kind 18 completes the task at once.
        run(18, client, now)
        assertTrue(now.task.isSuccessful)
        // With batches 3 and 5 queued, the task is parked under the highest id, 5, and stays
        // incomplete; a message starting "The network is disabled." is logged under tag G.
        localStore.mutationQueue.batches.addAll(listOf(MutationBatch(3, emptyList()), MutationBatch(5, emptyList())))
        val later = TaskCompletionSource<Any?>()
        run(18, client, later)
        assertEquals(listOf(later), client.syncEngine.pendingWriteTasks[5])
        assertFalse(later.task.isComplete)
        assertTrue(ShadowLog.getLogsForTag("G").last().msg.startsWith("The network is disabled."))
    }

    @Test
    fun credentialChange() {
        val bob = User("bob")
        // Both users have queued writes that touch docs/a, and only bob's batch touches docs/b.
        persistence.mutationQueue(alice).batches.add(MutationBatch(1, listOf(Mutation("docs/a"))))
        persistence.mutationQueue(bob).batches.add(MutationBatch(2, listOf(Mutation("docs/b"), Mutation("docs/a"))))
        persistence.remoteDocuments["docs/a"] = "A"
        val waiting = TaskCompletionSource<Any?>()
        val engine = client.syncEngine
        // A task still waiting on alice's batch 1 must be cancelled when the user changes.
        engine.pendingWriteTasks[1] = mutableListOf(waiting)
        engine.viewListeners.add { events.add(it) }
        // The streams are started and the write stream is stopped, so the user change can be seen
        // restarting it.
        remoteStore.startStreams()
        remoteStore.writeStream.stop()

        // Kind 19 switches to bob: alice's waiting tasks fail with CANCELLED, the local store
        // moves to bob's queue and restarts its index manager and queue, and listeners get one map
        // covering documents from both users' batches, where docs/b is null because it has no
        // remote copy.
        run(19, client, bob)
        assertEquals(bob, engine.currentUser)
        assertEquals(StoreErrorCode.CANCELLED, (waiting.task.exception as StoreException).code)
        assertTrue(engine.pendingWriteTasks.isEmpty())
        assertSame(persistence.mutationQueue(bob), localStore.mutationQueue)
        assertTrue(localStore.indexManager.started && localStore.mutationQueue.started)
        assertEquals(listOf(mapOf("docs/a" to "A", "docs/b" to null)), events)
        assertEquals(StreamState.Starting, remoteStore.writeStream.state)
        assertEquals(1, remoteStore.stateTracker.state)

        // Changing to an equal User("bob") again emits no event, and with the network disabled the
        // watch stream stays Initial.
        remoteStore.networkEnabled = false
        remoteStore.stopStreams()
        run(19, client, User("bob"))
        assertEquals(1, events.size)
        assertEquals(StreamState.Initial, remoteStore.watchStream.state)
        // Without a sync engine, kind 19 throws IllegalStateException.
        client.syncEngine = null
        assertThrows(IllegalStateException::class.java) { run(19, client, bob) }
    }

    @Test
    fun configuresIndexesAndSyncListeners() {
        // Kind 20 passes the index list through to the index manager.
        run(20, client, arrayListOf("index"))
        assertEquals(listOf("index"), localStore.indexManager.indexes)
        val listener = SyncListener { _, error -> events.add(error) }
        // Kind 22 registers the listener and calls it once with a null error; kind 21 removes it
        // again.
        run(22, client, listener)
        assertEquals(listOf(null), events)
        assertTrue(listener in client.eventManager.listeners)
        run(21, client, listener)
        assertTrue(client.eventManager.listeners.isEmpty())
    }

    @Test
    fun camera() {
        val result = Shadow.newInstanceOf(TotalCaptureResult::class.java)
        val listener = CaptureResultListener()
        val miss = CaptureResultCheck { false }
        // Kind 23 runs each pending check against the result and drops every check that returns
        // true, so only miss remains.
        listener.pendingChecks.addAll(listOf(CaptureResultCheck { true }, miss, CaptureResultCheck { true }))
        run(23, listener, result)
        assertEquals(setOf(miss), listener.pendingChecks)

        val controller = CameraController()
        val states = controller.useCaseAttachState.attachStates
        states["preview"] = UseCaseState(attached = true, active = true)
        states["capture"] = UseCaseState(attached = true, active = true)
        states["video"] = UseCaseState(attached = false, active = true)
        // Kind 24 keeps an attached use case in the map but marks it inactive, while "video",
        // which was never attached, is removed; session use cases are those still attached and
        // active, leaving only preview.
        run(24, controller, "capture")
        run(24, controller, "video")
        assertEquals(listOf("preview", "capture"), states.keys.toList())
        assertFalse(states["capture"]!!.active)
        assertEquals(listOf("preview"), controller.sessionUseCases)

        val texture = SurfaceTexture(0)
        val surface = Surface(texture)
        // Kind 26 releases the surface together with its texture, and afterwards the surface
        // reports invalid.
        run(26, surface, texture)
        assertFalse(surface.isValid)
    }

    @Test
    fun refreshesCameraPresence() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
        // Registers one camera, id "0", with Robolectric's shadow camera manager.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val source = CameraPresenceSource(CameraManagerWrapper(manager), queue)
        val completer = Completer()
        // Kind 28 reads the camera id list again, stores it as one CameraIdentifier, and completes
        // the completer with that same list.
        run(28, source, completer)
        assertEquals(listOf(CameraIdentifier(listOf("0"), null)), source.cameras)
        assertEquals(source.cameras, completer.future.get())

        // The id lookup here always throws; the source clears cameras, records a
        // CameraUnavailableException as error, and fails the completer with that exception as the
        // cause.
        val broken = CameraPresenceSource(object : CameraManagerWrapper(manager) {
            override fun getCameraIdList(): Array<String> = throw CameraAccessFailure(RuntimeException("no service"))
        }, queue)
        val failed = Completer()
        run(28, broken, failed)
        assertNull(broken.cameras)
        assertTrue(broken.error is CameraUnavailableException)
        assertSame(broken.error, assertThrows(Exception::class.java) { failed.future.get() }.cause)
    }

    @Test
    fun otherKindsReleaseReprocessor() {
        // Kind 40 releases the reprocessor and clears the writer's active flag.
        val reprocessor = ImageReprocessor()
        val writer = WriterState(null)
        run(40, reprocessor, writer)
        assertTrue(reprocessor.released)
        assertFalse(writer.active.get())
    }
}
