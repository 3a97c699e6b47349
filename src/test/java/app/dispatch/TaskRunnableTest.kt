/*
 * Runs TaskRunnable with an opcode and a target and argument, checking what each opcode does:
 * finishing a scheduler job, delivering or aborting capture results, queue and observer
 * bookkeeping, observable and LiveData values, surface termination, future replies, merged
 * LiveData sources, latch counting, App Check token storage, completer and registry resets, and
 * Firestore plugin network and shutdown calls. Capture callbacks are queued in posted rather than
 * run, so a test can check completion first and then run them to see what was delivered. The
 * shared reply, collector, imageCallback and observer all append to events.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.Context
import android.graphics.Bitmap
import android.media.ImageWriter
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.futures.Completer
import async.ChainedFuture
import callbacks.SaveCallbacks
import camera.*
import capture.*
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import core.AppInstance
import events.EventSink
import events.StreamRelay
import firestoreplugin.FirestorePlugin
import firestoreplugin.PigeonApp
import flutter.PluginRegistry
import flutter.ResultCollector
import futures.CompleterFuture
import image.CaptureException
import image.ImageHandle
import inject.LazyProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import live.MergedLiveData
import model.ResultValue
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import plugin.Reply
import tokens.*
import writer.ImageReleaseListener

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    private val events = ArrayList<Any?>()
    private val posted = ArrayList<Runnable>()
    private val reply = object : Reply {
        override fun success(result: Any?) { events.add(result) }
        override fun error(code: String, message: String?, details: Any?) { events.add(code) }
    }
    private val collector = object : ResultCollector {
        override fun success() { events.add("success") }
        override fun error(error: Throwable) { events.add(error) }
    }
    private val imageCallback = object : ImageCallback {
        override fun onCaptureSuccess(image: ImageHandle) { events.add(image) }
        override fun onPostviewBitmap(bitmap: Bitmap) { events.add(bitmap) }
    }
    private val observer = object : DataObserver {
        override fun onNewData(value: Any?) { events.add(value) }
        override fun onError(error: Exception) { events.add(error) }
    }
    private val image = ImageHandle { events.add("closed") }

    /**
     * Builds a TaskRunnable for one opcode and runs it on the calling thread.
     */
    private fun run(opcode: Int, target: Any?, argument: Any?) = TaskRunnable(opcode, target, argument).run()

    /**
     * Pending capture whose executor only queues runnables into posted; by default its callbacks
     * save to /tmp/shot.jpg and answer through the shared reply.
     */
    private fun pending(callbacks: SaveCallbacks? = SaveCallbacks(File("/tmp/shot.jpg"), reply)) =
        PendingCapture(CaptureRequest({ posted.add(it) }, callbacks, imageCallback))

    @Test
    fun finishesJobWithoutReschedule() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // Opcode 0 finishes the job without asking for a reschedule.
        run(0, service, Shadow.newInstanceOf(JobParameters::class.java))
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun deliversCaptureResultsOnRequestExecutor() {
        val aborted = pending().also { it.aborted = true }
        // On an aborted capture, opcodes 1 to 4 only close the image given to opcode 1, and
        // nothing is posted.
        for (opcode in 1..4) run(opcode, CaptureNode(aborted), if (opcode == 1) image else null)
        assertEquals(listOf("closed"), events)
        assertTrue(posted.isEmpty())

        val capture = pending()
        // Delivering an image while the capture tracker is still set throws; clearing the tracker
        // lets delivery go ahead.
        assertThrows(IllegalStateException::class.java) { run(1, CaptureNode(capture), image) }
        capture.captureTracker.set(null)
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // A postview bitmap leaves the capture incomplete, and the image then completes it.
        run(3, CaptureNode(capture), bitmap)
        assertFalse(capture.isComplete)
        run(1, CaptureNode(capture), image)
        assertTrue(capture.isComplete)
        for (opcode in listOf(2, 4)) {
            val next = pending().also { it.captureTracker.set(null) }
            // Opcode 2 with output results and opcode 4 with a capture error each complete a fresh
            // capture.
            run(opcode, CaptureNode(next), if (opcode == 2) shared.OutputResults(null) else CaptureException("failed", null))
            assertTrue(next.isComplete)
        }
        events.clear()
        posted.forEach { it.run() }
        // Posted callbacks run in order: the bitmap, the image, the saved file path, then the
        // error code from the failed capture.
        assertEquals(listOf(bitmap, image, "/tmp/shot.jpg", "CaptureException"), events)
        // Opcode 6 on a request without save callbacks throws.
        assertThrows(IllegalStateException::class.java) { run(6, pending(null).request, CaptureException("x", null)) }
        var offMain: Throwable? = null
        // Running opcode 3 off the main thread throws IllegalStateException.
        Thread { offMain = runCatching { run(3, CaptureNode(capture), bitmap) }.exceptionOrNull() }.also { it.start() }.join()
        assertTrue(offMain is IllegalStateException)
    }

    @Test
    fun bookkeepingAndObserverRegistration() {
        val queue = CaptureQueue()
        val capture = pending()
        queue.inFlight.add(capture)
        // Opcode 5 removes the finished capture from the queue's in-flight list.
        run(5, queue, capture)
        assertTrue(queue.inFlight.isEmpty())

        val camera = Camera()
        val stateObserver = Observer {}
        camera.stateHolder().attach(stateObserver)
        // Opcode 8 detaches the observer from the camera's state holder, and opcode 9 attaches a
        // listener to the source's registry.
        run(8, CameraUser(camera), stateObserver)
        assertTrue(camera.stateHolder().observers.isEmpty())
        val source = StateSource()
        val listener = object : StateListener {}
        run(9, source, listener)
        assertEquals(listOf(listener), source.stateRegistry().observers)

        val tracker = UseCaseTracker()
        val first = CameraUser(camera)
        val second = CameraUser(camera)
        val completer = Completer()
        tracker.users.addAll(listOf(first, second))
        tracker.releaseCompleter = completer
        tracker.releaseFuture = completer.future
        // Opcode 10 removes one user; only after the last user goes does the release completer
        // finish with null and both release fields reset.
        run(10, tracker, first)
        assertFalse(completer.future.isDone)
        run(10, tracker, second)
        assertNull(completer.future.get())
        assertNull(tracker.releaseCompleter)
        assertNull(tracker.releaseFuture)
    }

    @Test
    fun observableValues() {
        // Opcodes 11 and 14 push a value straight to an observer, one from an immediate observable
        // and one from a map entry whose key is the observer.
        run(11, ImmediateObservable(ValueResult("now")), observer)
        run(14, mapOf(observer to Unit).entries.single(), ValueResult("entry"))
        val live = LiveData()
        // Opcode 15 on LiveData without a value notifies nothing, and opcode 13 then fails the
        // completer with IllegalStateException.
        run(15, state.LiveDataSource(live), observer)
        val empty = Completer()
        run(13, state.LiveDataSource(live), empty)
        assertTrue(assertThrows(Exception::class.java) { empty.future.get() }.cause is IllegalStateException)
        live.setValue(ValueResult("live"))
        run(15, state.LiveDataSource(live), observer)
        val set = Completer()
        run(13, state.LiveDataSource(live), set)
        assertEquals("live", set.future.get())
        assertEquals(listOf("now", "entry", "live"), events)
    }

    @Test
    fun terminatesSurface() {
        SurfaceHandle.USED_COUNT.set(2)
        // Opcode 12 lowers the global used count on normal termination; a failed termination
        // future throws with the surface's description and leaves the count at 1.
        run(12, SurfaceHandle(Futures.immediateFuture(null)), "trace")
        assertEquals(1, SurfaceHandle.USED_COUNT.get())
        val broken = SurfaceHandle(Futures.immediateFailedFuture<Any>(RuntimeException("gone"))).also { it.useCount = 3 }
        val thrown = assertThrows(IllegalArgumentException::class.java) { run(12, broken, "trace") }
        assertEquals("DeferrableSurface $broken [closed: false, use_count: 3] terminated with unexpected exception.", thrown.message)
        assertEquals(1, SurfaceHandle.USED_COUNT.get())
    }

    @Test
    fun repliesWithFutureOutcome() {
        // Opcode 16 replies with the future's value, or on failure with the exception's simple
        // class name as the code.
        run(16, ChainedFuture(Futures.immediateFuture(ResultValue("value"))), reply)
        run(16, ChainedFuture(Futures.immediateFailedFuture<Any>(RuntimeException())), reply)
        assertEquals(listOf("value", "ExecutionException"), events)
    }

    @Test
    fun addsSourcesToMergedLiveData() {
        val merged = MergedLiveData()
        val before = LiveData()
        // A source added before anything observes the merged data forwards nothing; once observed,
        // each source's values come through, and adding the same source again keeps a single
        // entry.
        run(17, merged, before)
        before.setValue("ignored")
        assertNull(merged.getValue())
        merged.observeForever { events.add(it) }
        before.setValue("before")
        val after = LiveData()
        run(17, merged, after)
        after.setValue("after")
        assertEquals(listOf("before", "after"), events)
        assertEquals(2, merged.sources.size)
        // The most recently added source sits at the end of the sources map.
        assertSame(after, merged.sources.end!!.key)
        run(17, merged, after)
        after.setValue("again")
        assertEquals(listOf("before", "after", "again"), events)
        assertEquals(2, merged.sources.size)
    }

    @Test
    fun countsLatchDownEvenWhenTaskThrows() {
        val latch = CountDownLatch(1)
        // Opcode 18 counts the latch down even though the task throws, and the exception still
        // propagates.
        assertThrows(IllegalStateException::class.java) { run(18, BlockingTask { throw IllegalStateException() }, latch) }
        assertEquals(0, latch.count)
    }

    @Test
    fun storesAppCheckTokens() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appcheck", Context.MODE_PRIVATE)
        val manager = TokenManager(TokenStorage(LazyProvider { prefs }))
        // Opcode 20 stores the token, and opcode 19 on a fresh manager over the same storage loads
        // it back and succeeds.
        run(20, manager, StoredToken("abc", 10, 3600))
        val loaded = TokenManager(manager.storage)
        val done = TaskCompletionSource<Void>()
        run(19, loaded, done)
        assertTrue(done.task.isSuccessful)
        assertEquals(listOf("abc", 10L, 3600L), loaded.cachedToken!!.run { listOf(token, receivedAt, expiresIn) })

        // A token of unknown type is read from its claims: exp 160 minus iat 100 gives 60 seconds,
        // stored as 60_000 ms.
        val claims = Base64.encodeToString("""{"iat":100,"exp":160}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        prefs.edit().putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", "h.$claims.s")
            .putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN").commit()
        run(19, loaded, TaskCompletionSource<Void>())
        assertEquals(60_000L, loaded.cachedToken!!.expiresIn)

        // An unrecognised token type still completes successfully but clears every stored
        // preference.
        prefs.edit().putString("com.google.firebase.appcheck.TOKEN_TYPE", "BAD").commit()
        val dropped = TaskCompletionSource<Void>()
        run(19, TokenManager(manager.storage), dropped)
        assertTrue(dropped.task.isSuccessful)
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun completesAndResets() {
        val completer = Completer()
        // Opcode 21 completes the completer with null.
        run(21, completer, CompleterFuture(completer))
        assertNull(completer.future.get())

        val registry = PluginRegistry().also { it.plugins["a"] = 1 }
        PluginRegistry.LISTENERS.add("listener")
        val reset = TaskCompletionSource<Void>()
        // Opcode 22 empties the registry's plugins and the global listener set, then succeeds.
        run(22, registry, reset)
        assertTrue(reset.task.isSuccessful && registry.plugins.isEmpty() && PluginRegistry.LISTENERS.isEmpty())

        AppInstance.initialize(RuntimeEnvironment.getApplication(), "app")
        val deletes = List(3) { TaskCompletionSource<Void>() }
        // Opcode 23 deletes by app name: it succeeds twice for app and fails for missing.
        run(23, "app", deletes[0])
        run(23, "app", deletes[1])
        run(23, "missing", deletes[2])
        assertEquals(listOf(true, true, false), deletes.map { it.task.isSuccessful })

        val writer = Shadow.newInstanceOf(ImageWriter::class.java)
        // Opcode 24 passes the writer to the release listener, and opcode 25 relays the string to
        // the event sink.
        run(24, ImageReleaseListener { events.add(it) }, writer)
        run(25, StreamRelay(EventSink { events.add(it) }), "event")
        assertEquals(listOf(writer, "event"), events)
    }

    @Test
    fun firestorePluginOperations() {
        AppInstance.initialize(RuntimeEnvironment.getApplication(), "store")
        val app = PigeonApp("store", "(default)")
        val firestore = FirestorePlugin.getFirestore(app)
        // Opcode 26 enables and 27 disables the network; repeating the disable yields an
        // IllegalStateException, and a later enable fails because the remote store has been shut
        // down.
        run(26, app, collector)
        assertTrue(firestore.client.remoteStore.networkEnabled)
        run(27, app, collector)
        assertFalse(firestore.client.remoteStore.networkEnabled)
        run(27, app, collector)
        run(26, app, collector)
        assertEquals("success", events[1])
        assertTrue(events[2] is IllegalStateException)
        assertEquals("The remote store has been shut down", (events[3] as Exception).cause!!.message)
        // Opcode 28 terminates this instance and removes it from the plugin's instance map.
        run(28, app, collector)
        assertFalse(FirestorePlugin.INSTANCES.containsKey(firestore))
        assertThrows(IllegalStateException::class.java) { firestore.client.ensureActive() }

        val other = FirestorePlugin.getFirestore(PigeonApp("store", "other"))
        val plugin = FirestorePlugin().also { it.eventChannels["c"] = 1 }
        val done = TaskCompletionSource<Void>()
        // Opcode 99 clears every Firestore instance and the plugin's event channels, which also
        // terminates the other instance.
        run(99, plugin, done)
        Tasks.await(done.task)
        assertTrue(FirestorePlugin.INSTANCES.isEmpty() && plugin.eventChannels.isEmpty())
        assertThrows(IllegalStateException::class.java) { other.client.ensureActive() }
        // Opcode 28 and this call for an uninitialized app each add one collector event, bringing
        // the total to six.
        run(26, PigeonApp("nobody", "(default)"), collector)
        assertEquals(6, events.size)
    }
}
