/*
 * Runs TaskRunner, which pairs a target object with an integer task type and performs one action
 * per type, against real or stub collaborators under Robolectric, so Surface, Handler,
 * AudioRecord, HandlerThread and content providers work on the JVM. Each test builds its targets,
 * sends them through the private run helper in a fixed order, and then compares either object
 * state or the ordered side effects gathered in got. JUnit makes a new instance for each test
 * method, so got starts empty every time. fontCode is a top-level var that is shared across tests
 * and read by the Fonts provider.
 */
package app.dispatch

import android.content.*
import android.database.*
import android.graphics.*
import android.media.*
import android.net.*
import android.os.*
import android.util.*
import android.view.*
import androidx.lifecycle.Lifecycle.State.*
import androidx.lifecycle.*
import app.audio.*
import app.backpress.*
import app.camera.*
import app.camera2.*
import app.capture.*
import app.capture.CaptureSession
import app.collection.*
import app.crash.*
import app.dispatch4.*
import app.emoji.*
import app.encoder.*
import app.fragment.*
import app.futures.*
import app.group.*
import app.keys.*
import app.loader.*
import app.media.*
import app.observable.*
import app.output.*
import app.recorder.*
import app.registry.*
import app.remote.*
import app.repo.*
import app.result.*
import app.session.*
import app.surface.*
import app.tasks.*
import app.tracking.*
import app.work.*
import audio.*
import camera.*
import encoder.*
import java.io.*
import java.nio.*
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import query.functions.*
import shared.*

private var fontCode = 0

/**
 * Content provider stub that the emoji test registers under the authority "fonts". Its query
 * result carries the current fontCode and its openFile serves the cached "emoji" file, so the test
 * decides both the status and the font bytes the loader sees.
 */
class Fonts : ContentProvider() {
    override fun onCreate() = true
    /**
     * The cursor takes whatever projection the caller passes, so the row values are positional: 1,
     * then fontCode. The emoji test shows fontCode 0 lets loading go on, while 1 produces the
     * failure "fetchFonts result is not OK. (1)".
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply { addRow(arrayOf(1, fontCode)) }
    /**
     * context!! relies on setupContentProvider having attached the application context. The file
     * must be written before the loader opens it.
     */
    override fun openFile(u: Uri, m: String) = ParcelFileDescriptor.open(File(context!!.cacheDir, "emoji"), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(u: Uri) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Ordered record of every observed side effect. Assertions compare it to exact lists, so any
     * extra, missing or reordered addition fails the test.
     */
    private val got = ArrayList<Any?>()
    /**
     * Runs submitted work on the calling thread, so callbacks have landed in got before the next
     * statement runs.
     */
    private val direct = Executor { it.run() }
    /**
     * A new TaskRunner is built for each call, so state carries between calls only through the
     * target object.
     */
    private fun run(target: Any?, type: Int) = TaskRunner(target, type).run()

    @Test
    fun surfaceAndCamera() {
        val (node, closed) = List(2) { SurfaceNode() }
        closed.state.closed = true
        // Type 1 marks an open node dirty, leaves a closed node untouched, and accepts a holder
        // that contains null without failing.
        for (n in listOf(node, closed, null)) run(SurfaceLink(ValueHolder(n)), 1)
        assertTrue(node.state.dirty && !closed.state.dirty)
        // The same type 1 task is run on a separate thread, and the assertion expects
        // IllegalStateException, so it is rejected off the test's main thread. join() ensures the
        // result is in got before the check.
        Thread { got += runCatching { run(SurfaceLink(ValueHolder(node)), 1) }.exceptionOrNull() }.apply { start(); join() }
        assertTrue(got.removeAt(0) is IllegalStateException)
        val camera = CameraImpl()
        // For each starting state from 3 to 10, type 2 and then type 3 run, and the final state is
        // recorded. The expected list maps 3→3, 4→7, 5→7, 6→6, 7→7, 8→8, 9→9 and 10→4.
        for (s in 3..10) { camera.state = s; run(CameraStateCallback(camera), 2); run(RetryTask(camera), 3); got += camera.state }
        assertEquals(listOf(3, 7, 7, 6, 7, 8, 9, 4), got)
    }

    @Test
    fun singleCalls() {
        val (future, request) = List(2) { Completer() }
        val saved = Bundle()
        val fragment = HostFragment(FragmentViewOwner(), saved)
        val deferred = DeferredAction { got += "ran" }
        run(CancellableFuture(future), 4)
        run(PendingOperation { got += "op" }, 5)
        run(fragment, 8)
        run(ResultCallback { got += it }, 9)
        run(SessionHandle { got += "closed" }, 10)
        run(SessionRequest(request), 19)
        // The deferred action runs twice, but "ran" appears only once, and action is null
        // afterwards, so the first run consumes it.
        repeat(2) { run(deferred, 99) }
        got += fragment.viewLifecycleOwner.savedStateController.restoredState
        // "op" comes from type 5, null from the type 9 callback, "closed" from type 10, "ran" from
        // type 99, and saved is the bundle that type 8 restored.
        assertEquals(listOf("op", null, "closed", "ran", saved), got)
        // The elvis operator makes this pass only when both savedViewRegistryState and action are
        // null.
        assertNull(fragment.savedViewRegistryState ?: deferred.action)
        // Type 4 cancelled the first completer's future, and type 19 completed the request's
        // future.
        assertTrue(future.future.isCancelled && request.future.isDone)
    }

    @Test
    fun emoji() {
        // A "meta" table mapping "Emji" to 4 bytes.
        val font = ByteBuffer.allocate(60).putInt(0x10000).putShort(1).putInt(12, 0x6D657461).putInt(20, 28).putInt(24, 32)
        // The buffer is written to cacheDir/"emoji", which is the file Fonts.openFile serves to
        // the loader.
        File(app.cacheDir, "emoji").writeBytes(font.putInt(40, 1).putInt(44, 0x456D6A69).putInt(48, 28).putInt(52, 4).putInt(56, 0x1F600).array())
        Robolectric.setupContentProvider(Fonts::class.java, "fonts")
        // A direct executor makes load() finish synchronously inside the call.
        val loader = FontMetadataLoader(app, "fonts", "Noto").apply { executor = direct }
        val callback = object : LoaderCallback {
            override fun onLoaded(repo: MetadataRepo) { got += repo.metadata.getInt(0) }
            override fun onFailed(error: Throwable) { got += error.message }
        }
        // The recorded value is the first int of the loaded metadata. The assertion expects it to
        // equal the int written at offset 56.
        loader.load(callback); run(loader, 6)
        // With the provider now reporting code 1, the second load goes to onFailed with the status
        // in its message.
        fontCode = 1; loader.load(callback)
        // Appending loader.callback checks that the callback reference is null after the failed
        // load.
        assertEquals(listOf(0x1F600, "fetchFonts result is not OK. (1)", null), got + loader.callback)
    }

    @Test
    fun remoteLoad() {
        // Runnables that FetchRequest hands to its scheduler are held here and run by the test
        // later.
        val held = ArrayList<Runnable>()
        val client = RemoteClient(RemoteSource(direct) { "ok" }, direct)
        val offline = RemoteClient(RemoteSource(direct) { throw IOException("down") }, direct)
        for (c in listOf(client, offline)) run(FetchRequest(c, { held += it }) { got += it.message }, 7)
        // got is still empty at this point (see the check after held runs), so the "ok" here comes
        // from client.active. The offline failure has not been reported yet.
        assertEquals(listOf("ok"), got + client.active)
        // Running the held runnables delivers the offline client's IOException message.
        held.forEach(Runnable::run)
        assertEquals(listOf("down"), got)
    }

    @Test
    fun sessions() {
        val thread = HandlerThread("s").apply { start() }
        val surface = Surface(SurfaceTexture(0))
        // Type 11 on the worker and type 13 on the output worker are expected to end the
        // HandlerThread and release the surface.
        run(SessionWorker(thread), 11); run(OutputWorker(surface), 13)
        // Waits up to 9 seconds for the thread to finish, so a hang shows up as a failed assertion
        // rather than a stuck test.
        thread.join(9000)
        assertFalse(thread.isAlive || surface.isValid)
        val futures = List(2) { Completer().future }
        fun map(i: Int) = EntryMap().apply { put(i, SessionEntry(futures[i])) }
        run(SessionGroup(map(0)), 12); run(SessionTracker(map(1)), 14)
        // Groups and trackers built with a null map are run as well, and must not fail.
        run(SessionGroup(null), 12); run(SessionTracker(null), 14)
        assertTrue(futures.all { it.isCancelled })
    }

    @Test
    fun refresher() {
        val refresher = EntryRefresher(EntryRegistry())
        for (n in listOf("a", "b")) refresher.registry.entries[EntryKey(n)] = Entry { got += n }
        // "gone" has no entry in the registry, so refreshing it produces nothing.
        refresher.changedKeys += listOf(EntryKey("b"), EntryKey("gone"))
        repeat(2) { run(refresher, 15) }
        // The first run adds only "b", the changed key that exists. The second run adds "a" and
        // then "b".
        assertEquals(listOf("b", "a", "b"), got)
    }

    @Test
    fun recorder() {
        val encoder = VideoEncoder()
        run(encoder, 16); got += encoder.inputStopped
        // Changing the reported manufacturer flips inputStopped from false to true after the same
        // type 16 run.
        ShadowBuild.setManufacturer("oppo"); run(encoder, 16); got += encoder.inputStopped
        val spec = ObservedValue(MediaSpecData("video/avc", VideoSpec(1, Range(30, 30))))
        val callback = object : EncoderCallback {
            override fun onOutputConfig(config: OutputConfig) {}
            override fun onEncodedData(data: EncodedData) {}
            override fun onFailure(failure: EncodeFailure) {}
            override fun onEncodeStop() {}
        }
        val input = SurfaceInput(Surface(SurfaceTexture(0)))
        // The encoder factory attaches the prepared surface input to every encoder it builds.
        val recorder = Recorder({ MediaEncoder("e", it, false, callback, direct).also { e -> e.input = input } }, direct, direct, ObserverRegistry(spec), mapOf(), false)
        val request = SurfaceRequest(Size(640, 480), DynamicRangeInfo(1, 8), Range(30, 30))
        val task = SetupVideoTask(recorder, request)
        val handle = TaskHandle(task) {}
        // Uses the other TaskRunner constructor, which takes a Boolean instead of a type, on the
        // same handle.
        TaskRunner(handle, true).run()
        // With retryCanceled true the session keeps no surface request; with false it holds
        // request. These results give the null and request entries in the expected list.
        for (c in listOf(true, false)) { task.retryCanceled = c; run(handle, 17); got += recorder.encoderSession.surfaceRequest }
        run(handle, 17)
        // The three type 17 runs together leave four log lines under the "Recorder" tag.
        assertEquals(4, ShadowLog.getLogsForTag("Recorder").size)
        request.finish()
        // Finishing the request afterwards logs a line beginning "Ignore the SurfaceRequest".
        assertTrue(ShadowLog.getLogsForTag("Recorder").last().msg.startsWith("Ignore the SurfaceRequest"))
        run(RecordingSession { got += "done" }, 18)
        assertEquals(listOf(false, true, null, request, "done"), got)
    }

    @Test
    fun capture() {
        val scheduler = CaptureScheduler(TaskHandle(null) {}, "pending")
        // Type 20 cancels the scheduler's handle and clears pendingTask.
        run(scheduler, 20)
        assertTrue(scheduler.handle!!.state.cancelled && scheduler.pendingTask == null)
        val processor = CaptureProcessor { got += it }
        // Type 21 handles the pending value 1 synchronously, so it reaches got at once.
        processor.pending += 1; run(processor, 21)
        // Type 22 posts its work to the main looper handler, so "posted" is recorded before 2. The
        // value 2 only arrives when idleMainLooper runs the queue.
        processor.pending += 2; run(CaptureCallback(CaptureSession(Handler(Looper.getMainLooper()), processor)), 22)
        got += "posted"
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(1, "posted", 2), got)
    }

    @Test
    fun crashMetadata() {
        val metadata = UserMetadata("s", MetaDataStore(app.filesDir))
        val keys = SerializableKeysMap(metadata, false)
        metadata.userId.set("u", true)
        // Adds k=v to the current keys map and sets the mark on the same reference, so the next
        // type 24 run sees it as changed.
        keys.map.attemptMark(keys.map.reference.apply { this.keys["k"] = "v" }, true)
        repeat(2) {
            run(metadata, 23); run(keys, 24)
            // Every file written is read into got and then deleted, so a second round records only
            // newly written files.
            app.filesDir.walk().filter { it.isFile }.forEach { got += it.readText(); it.delete() }
        }
        // Exactly two files appear across both rounds, so the second round writes nothing. Sorting
        // makes the check independent of the order walk() lists files.
        assertEquals(listOf("{\"k\":\"v\"}", "{\"userId\":\"u\"}"), got.sortedBy { "$it" })
    }

    @Test
    fun audioSource() {
        val record = AudioRecord(1, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2048)
        val source = AudioSource(AudioStream(record))
        // Each pair is a starting source state and a task type. Type 27 goes through
        // AudioCallback, and type 25 goes to the source itself.
        for ((state, type) in listOf(1 to 27, 2 to 27, 2 to 25, 3 to 25)) {
            source.state = state
            run(if (type == 27) AudioCallback(source) else source, type)
            got += record.recordingState to source.state
        }
        // Each pair is the record's recordingState (1 stopped, 3 recording) and the source state.
        // Type 27 at state 2 starts recording, type 25 at state 2 stops it and moves the source to
        // 1, and type 25 at state 3 changes neither.
        assertEquals(listOf(1 to 1, 3 to 2, 1 to 1, 1 to 3), got)
        assertEquals(1, ShadowLog.getLogsForTag("AudioSource").size)
    }

    @Test
    fun processLifecycle() {
        // Both owners start RESUMED with pauseSent false. They differ only in startedCounter,
        // which is 0 for the first owner and 1 for the second.
        val owners = List(2) { ProcessLifecycleOwner().apply { registry.currentState = RESUMED; startedCounter = it; pauseSent = false } }
        owners.forEach { run(it, 28) }
        // A counter of 0 drops the owner to CREATED, while 1 leaves it at STARTED.
        assertEquals(listOf(CREATED, STARTED), owners.map { it.registry.currentState })
    }
}
