/*
 * Runs DispatchRunnable, built here from up to three arguments plus an integer task id, or from
 * other argument shapes shown below. Each id wires one action between a plugin, bridge or media
 * object and its callbacks. Results reach the shared events list through the result adapter,
 * listener objects or task completion sources, and tests assert on it by position, so call order
 * matters. The direct executor keeps callbacks synchronous, and store() gives store tests both the
 * plugin app handle and the store it resolves to. The fields declared partway down feed the
 * recorder and encoder tests.
 */
package app.dispatch3

import android.graphics.SurfaceTexture
import android.media.*
import android.util.Range
import android.util.Size
import android.view.Surface
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.dispatch4.*
import app.futures.Completer
import app.loader.LoaderCallback
import app.observable.ObservedValue
import app.recorder.Recorder
import app.recorder.SetupVideoTask
import app.repo.MetadataRepo
import audio.*
import authimpl.AuthUserImpl
import bridge.*
import camera.DynamicRangeInfo
import camera.SurfaceRequest
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import core.AppInstance
import docs.*
import dualgl.DualGlProcessor
import encoder.*
import errors.AuthError
import firestoreplugin.FirestorePlugin
import firestoreplugin.PigeonApp
import gl.RenderTarget
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicBoolean
import local.*
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import processing.SurfaceProcessor
import shared.MediaSpecData
import shared.SurfaceUpdateListener
import store.*
import transition.*

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = ArrayList<Any?>()
    // Maps the three outcomes onto events: "ok" for a bare success, the value itself, or the
    // Throwable. Tests then pick entries out by index.
    private val result = object : CallResult {
        override fun succeed() { events.add("ok") }
        override fun succeedWith(value: Any?) { events.add(value) }
        override fun error(error: Throwable) { events.add(error) }
    }
    private val direct = Executor { it.run() }

    private fun run(arg1: Any?, arg2: Any?, arg3: Any?, taskId: Int) = DispatchRunnable(arg1, arg2, arg3, taskId).run()

    // Returns the plugin app handle paired with the store the plugin resolves for it, so a test
    // can act through DispatchRunnable and inspect the store directly.
    private fun store(): Pair<PigeonApp, com.google.firebase.firestore.FirebaseFirestore> {
        AppInstance.initialize(context, "[DEFAULT]")
        val app = PigeonApp("[DEFAULT]", "(default)")
        return app to FirestorePlugin.getFirestore(app)
    }

    // Every request reads from cache with no server-timestamp handling. merge and fields default
    // to null, which means a plain set.
    private fun request(path: String, data: Map<Any?, Any?>?, merge: Boolean? = null, fields: List<List<String>>? = null) =
        DocumentRequest(path, data, DocumentOption(merge, fields), SourceOption.CACHE, TimestampOption.NONE)

    @Test
    fun relaysResultsAndObservers() {
        val listener = object : ResultListener {
            override fun onError(error: Throwable) { events.add(error) }
            override fun onResult(result: List<*>?) { events.add(result) }
        }
        val failure = RuntimeException()
        // Id 0 reports a non-null first argument through onError, and reports the list through
        // onResult only when that argument is null.
        run(failure, ResultRelay(listener), listOf(1), 0)
        run(null, ResultRelay(listener), listOf(1), 0)
        assertEquals(listOf(failure, listOf(1)), events)

        val first = LiveData()
        val second = LiveData()
        val observer = Observer { events.add(it) }
        val entries = arrayListOf(ObserverEntry("a", LiveData()), ObserverEntry("b", first), ObserverEntry("b", second))
        run(entries, observer, "b", 1)
        run(entries, observer, "b", 1)
        first.setValue("first")
        second.setValue("second")
        // Only the first entry keyed "b" receives the observer, so setting the second LiveData
        // adds nothing and "first" stays last.
        assertEquals("first", events.last())
    }

    @Test
    fun analyticsCrashlyticsAndAuth() {
        val plugin = analytics.AnalyticsPlugin().also { it.analytics = FirebaseAnalytics() }
        val set = TaskCompletionSource<Void>()
        // Id 2 sets the user id on the plugin's analytics instance and completes the source
        // successfully.
        run(plugin, "user-7", set, 2)
        assertTrue(set.task.isSuccessful)
        assertEquals("user-7", plugin.analytics.a.userId)
        val unset = TaskCompletionSource<Void>()
        // A plugin with no analytics set fails the source instead.
        run(analytics.AnalyticsPlugin(), "user-7", unset, 2)
        assertNotNull(unset.task.exception)

        val app = AppInstance.initialize(context, "[DEFAULT]")
        val other = AppInstance.initialize(context, "other")
        val bridge = crashlytics.CrashlyticsBridge()
        val read = List(3) { TaskCompletionSource<Map<String, Any?>>() }
        // Id 5 reads the collection setting: the default app reports enabled true, and the other
        // app gets an empty map.
        run(bridge, read[0], app, 5)
        run(bridge, read[1], other, 5)
        val written = TaskCompletionSource<Map<String, Any?>>()
        run(bridge, mapOf("enabled" to false), written, 6)
        assertEquals(mapOf("isCrashlyticsCollectionEnabled" to true), read[0].task.result)
        assertEquals(emptyMap<String, Any?>(), read[1].task.result)
        assertEquals(mapOf("isCrashlyticsCollectionEnabled" to false), written.task.result)
        val missing = TaskCompletionSource<Map<String, Any?>>()
        // A map without "enabled" makes id 6 fail with NullPointerException.
        run(bridge, emptyMap<String, Any?>(), missing, 6)
        other.delete()
        // After the app is deleted, reading for it fails with IllegalStateException.
        run(bridge, read[2], other, 5)
        assertTrue(missing.task.exception is NullPointerException && read[2].task.exception is IllegalStateException)

        val callback = object : TokenCallback {
            override fun success(message: Map<String, Any?>) { events.add(message) }
            override fun error(error: AuthError) { events.add(error.code) }
        }
        // With no signed-in user, the callback gets "no-current-user".
        run(UserRequest("[DEFAULT]"), callback, false, 4)
        FirebaseAuth.getInstance(app).currentUser = AuthUserImpl("[DEFAULT]", "uid", "token-1")
        run(UserRequest("[DEFAULT]"), callback, true, 4)
        FirebaseAuth.getInstance(app).currentUser = AuthUserImpl("other", "uid", "token-2")
        // A current user that belongs to another app yields "user-token-expired" instead of a
        // token.
        run(UserRequest("[DEFAULT]"), callback, true, 4)
        assertEquals(listOf("no-current-user", mapOf("token" to "token-1"), "user-token-expired"), events)
    }

    @Test
    fun emojiLoadFailureShutsPoolDown() {
        val pool = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
        val callback = object : LoaderCallback {
            override fun onLoaded(repo: MetadataRepo) { events.add(repo) }
            override fun onFailed(error: Throwable) { events.add(error.message) }
        }
        // Id 3 runs the font load task, which fails, reports the message shown, and shuts the pool
        // down.
        run(emoji.FontLoadTask(context), callback, pool, 3)
        assertEquals(listOf("EmojiCompat font provider not available on this device."), events)
        assertTrue(pool.isShutdown)
    }

    @Test
    fun documentOperations() {
        val app = store().first
        // Id 13 sets the document. The next two calls merge: merge true adds m.y and keeps m.x,
        // and fields ["b"] writes only b=6, leaving a at 1.
        run(app, request("c/d", mapOf("a" to 1, "m" to mapOf("x" to 1))), result, 13)
        run(app, request("c/d", mapOf("m" to mapOf("y" to 2)), merge = true), result, 13)
        run(app, request("c/d", mapOf("a" to 5, "b" to 6), fields = listOf(listOf("b"))), result, 13)
        // Id 9 updates with a dotted path, so m.x becomes 3, and with a parsed key path, so n
        // becomes 4.
        run(app, request("c/d", mapOf("m.x" to 3, KeyPath.parse("n") to 4)), result, 9)
        // Updating with an empty map gives NoSuchElementException (events[4]), a non-string key
        // gives IllegalArgumentException (events[5]), and a missing document gives a store
        // exception (events[6]).
        run(app, request("c/d", emptyMap()), result, 9)
        run(app, request("c/d", mapOf(7 to 1)), result, 9)
        run(app, request("c/e", mapOf("a" to 1)), result, 9)
        // Id 8 reads the document, id 10 deletes it, and the second read returns a null data map.
        run(request("c/d", null), app, result, 8)
        run(app, request("c/d", null), result, 10)
        run(request("c/d", null), app, result, 8)
        assertEquals(List(4) { "ok" }, events.subList(0, 4))
        assertTrue(events[4] is NoSuchElementException && events[5] is IllegalArgumentException && events[6] is m3.FirestoreException)
        val stored = mapOf("a" to 1, "m" to mapOf("x" to 3, "y" to 2), "b" to 6, "n" to 4)
        assertEquals(listOf(mapOf("path" to "c/d", "data" to stored), "ok", mapOf("path" to "c/d", "data" to null)), events.subList(7, 10))
    }

    @Test
    fun batchCommitsTogether() {
        val (app, firestore) = store()
        firestore.documents[model.DocumentKey("c/old")] = mapOf("a" to 1)
        val set = WriteCommand(WriteType.SET, "c/new", mapOf("a" to 2), DocumentOption(null, null))
        // Set, update and delete in one batch leave only c/new, because the update and delete both
        // target c/old.
        DispatchRunnable(app, listOf(set, WriteCommand(WriteType.UPDATE, "c/old", mapOf("a.b" to 3), null),
            WriteCommand(WriteType.DELETE, "c/old", null, null)), result).run()
        assertEquals(mapOf(model.DocumentKey("c/new") to mapOf("a" to 2)), firestore.documents)
        // The update of a missing document fails the batch, so c/x is not written either.
        DispatchRunnable(app, listOf(WriteCommand(WriteType.SET, "c/x", mapOf("a" to 1), DocumentOption(null, null)),
            WriteCommand(WriteType.UPDATE, "c/missing", mapOf("a" to 1), null)), result).run()
        // A command with a null write type fails with NullPointerException and writes nothing.
        DispatchRunnable(app, listOf(WriteCommand(null, "c/y", null, null)), result).run()
        assertEquals(setOf(model.DocumentKey("c/new")), firestore.documents.keys)
        assertEquals("ok", events[0])
        assertTrue(events[1] is m3.FirestoreException && events[2] is NullPointerException)
    }

    @Test
    fun managesIndexes() {
        val (app, firestore) = store()
        firestore.settings = com.google.firebase.firestore.FirestoreSettings(null, false)
        // Without a persistent cache there is no index manager, so this only logs once, yet it
        // still reports "ok".
        run(app, IndexRequest.ENABLE_INDEX_AUTO_CREATION, result, 11)
        assertNull(firestore.persistentCacheIndexManager)
        assertEquals(1, ShadowLog.getLogsForTag("FlutterFirestorePlugin").size)
        firestore.settings = com.google.firebase.firestore.FirestoreSettings(PersistentCache(), false)
        run(app, IndexRequest.ENABLE_INDEX_AUTO_CREATION, result, 11)
        val engine = firestore.client.engine as IndexEngine
        assertTrue(engine.autoIndexing)
        run(app, IndexRequest.DISABLE_INDEX_AUTO_CREATION, result, 11)
        assertFalse(engine.autoIndexing)
        // Id 7 configures indexes from JSON. Invalid JSON gives IllegalArgumentException and
        // leaves the count at 1.
        run(app, "{\"indexes\":[{\"collectionGroup\":\"c\"}]}", result, 7)
        run(app, "not json", result, 7)
        assertEquals(1, engine.indexes.size)
        run(app, IndexRequest.DELETE_ALL_INDEXES, result, 11)
        // Waits for a no-op queued behind the deletion on the engine queue, so the index list is
        // read only after it has been cleared.
        engine.queue.submit {}.let { com.google.android.gms.tasks.Tasks.await(it) }
        assertTrue(engine.indexes.isEmpty())
        // Of the six calls, only the invalid JSON one, the fifth, failed. The other five replied
        // "ok".
        assertTrue(events.removeAt(4) is IllegalArgumentException)
        assertEquals(List(5) { "ok" }, events)
    }

    @Test
    fun viewsAndRenderers() {
        val parent = FrameLayout(context)
        val child = TextView(context).also { parent.addView(it) }
        val controller = EffectController()
        val effect = AnimationEffect(EffectInfo(controller)).also { controller.running.add(it) }
        // startViewTransition keeps the removed child attached until the transition ends.
        parent.startViewTransition(child)
        parent.removeView(child)
        // Id 14 ends the transition, detaching the child and removing the effect from the
        // controller's running set.
        run(parent, child, effect, 14)
        assertNull(child.parent)
        assertTrue(controller.running.isEmpty())

        val range = DynamicRangeInfo(1, 8)
        val single = SurfaceProcessor()
        val dual = DualGlProcessor()
        val completers = List(3) { Completer() }
        // The first completer finishes with null, the dual processor keeps the range on its
        // renderer, and a second call on the same single processor fails with
        // IllegalStateException.
        DispatchRunnable(single, range, completers[0]).run()
        DispatchRunnable(dual, range, completers[1]).run()
        DispatchRunnable(single, range, completers[2]).run()
        assertNull(completers[0].future.get())
        assertSame(range, dual.renderer.dynamicRange)
        assertTrue(assertThrows(ExecutionException::class.java) { completers[2].future.get() }.cause is IllegalStateException)
        dual.released = true
        // Id 16 on the single processor runs the "running" runnable, and id 19 on the released
        // dual processor runs the "released" one.
        run(single, Runnable { events.add("released") }, Runnable { events.add("running") }, 16)
        run(dual, Runnable { events.add("released") }, Runnable { events.add("running") }, 19)
        assertEquals(listOf("running", "released"), events)

        val renderer = render.EntryRenderer()
        val target = RenderTarget(null, 4, 4)
        // Id 17 renders the entry's key into the target, recorded as a target/key pair.
        run(renderer, target, mapOf("output" to 1).entries.single(), 17)
        assertEquals(listOf(target to "output"), renderer.rendered)
    }

    private val range = DynamicRangeInfo(2, 10)
    // Every encoder the recorder's factory builds, in order. The setup test expects exactly one.
    private val encoders = ArrayList<MediaEncoder>()
    private val callback = object : EncoderCallback {
        override fun onOutputConfig(config: OutputConfig) {}
        override fun onEncodedData(data: EncodedData) {}
        override fun onFailure(failure: EncodeFailure) { events.add(failure) }
        override fun onEncodeStop() { events.add("stopped") }
    }

    // The spec allows HEVC at 8,000,000 bps and 15–30 fps, and range maps to profile 2.
    private fun recorder() = Recorder(
        { settings -> MediaEncoder("VideoEncoder", settings, false, callback, direct).also { encoders.add(it) } }, direct, direct,
        ObserverRegistry(ObservedValue(MediaSpecData("video/hevc", VideoSpec(8_000_000, Range(15, 30))))), mapOf(range to 2), true
    )

    @Test
    fun setsUpVideoEncoderSession() {
        ShadowBuild.setManufacturer("samsung")
        val recorder = recorder()
        val request = SurfaceRequest(Size(1280, 720), range, Range(60, 60))
        // Id 20 sets up the session (state 2) for the request. The frame rate is 30, not the
        // request's 60, matching the spec range's upper bound, and the 10-bit range gets
        // TEN_BIT_SPACE.
        run(SetupVideoTask(recorder), request, Timebase.UPTIME, 20)
        val session = recorder.encoderSession
        assertEquals(2, session.state)
        assertSame(request, session.surfaceRequest)
        val settings = recorder.encoderSettings!!
        assertEquals(listOf("video/hevc", 2, 30, 8_000_000), listOf(settings.mimeType, settings.profile, settings.frameRate, settings.bitrate))
        assertSame(ColorSpace.TEN_BIT_SPACE, settings.dataSpace)
        assertSame(encoders.single(), recorder.videoEncoder)

        // Repeating the setup with the same request keeps the existing session.
        run(SetupVideoTask(recorder), request, Timebase.UPTIME, 20)
        assertSame(session, recorder.encoderSession)
        request.provideSurface(Surface(SurfaceTexture(0)))
        run(SetupVideoTask(recorder), request, Timebase.UPTIME, 20)
        // Together with the run after the surface was provided, two log lines appear under
        // "Recorder".
        assertEquals(2, ShadowLog.getLogsForTag("Recorder").size)

        ShadowBuild.setManufacturer("google")
        val plain = recorder()
        run(SetupVideoTask(plain), SurfaceRequest(Size(640, 480), DynamicRangeInfo(1, 8), Range(30, 30)), Timebase.REALTIME, 20)
        assertSame(ColorSpace.DEFAULT_SPACE, plain.encoderSettings!!.dataSpace)
        // With the manufacturer changed and an 8-bit range missing from the profile map, the
        // profile is -1 and the data space is DEFAULT_SPACE.
        assertEquals(-1, plain.encoderSettings!!.profile)
    }

    @Test
    fun surfaceListenersAndAudioCallbacks() {
        val host = SurfaceUpdateHost()
        val listener = object : SurfaceUpdateListener {}
        host.registry.listeners.add(listener)
        host.pendingListeners.add(listener)
        val cancelled = AtomicBoolean()
        // On the main thread, id 21 sets the flag and removes the listener from both the registry
        // and the pending list.
        run(cancelled, host, listener, 21)
        assertTrue(cancelled.get() && host.registry.listeners.isEmpty() && host.pendingListeners.isEmpty())
        // Off the main thread the same call throws IllegalStateException, which arrives wrapped in
        // ExecutionException.
        val offMain = Executors.newSingleThreadExecutor().submit { run(AtomicBoolean(), host, listener, 21) }
        assertTrue(assertThrows(ExecutionException::class.java) { offMain.get() }.cause is IllegalStateException)

        val input = AudioInput()
        val adapter = callbacks.CallbackAdapter(16, null, null, false)
        // Id 22 installs the adapter as the input's callback. With state 2 it fails with an
        // AssertionError.
        run(input, direct, adapter, 22)
        assertSame(adapter, input.callback)
        input.state = 2
        assertThrows(AssertionError::class.java) { run(input, direct, adapter, 22) }

        val record = AudioRecord(1, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2048)
        val stream = AudioStream(record)
        val helper = helpers.CallbackHelper(null, 17)
        run(AudioFeed(stream), helper, async.CallbackExecutor(direct), 23)
        val registered = stream.recordingCallback
        // A second id 23 keeps the first recording callback. Once the stream has started, id 23
        // throws IllegalStateException.
        run(AudioFeed(stream), helper, async.CallbackExecutor(direct), 23)
        assertSame(helper, stream.callback)
        assertSame(registered, stream.recordingCallback)
        stream.started.set(true)
        assertThrows(IllegalStateException::class.java) { run(AudioFeed(stream), helper, async.CallbackExecutor(direct), 23) }
    }

    @Test
    fun encoderEvents() {
        val failure = RuntimeException("codec")
        // The four-argument form reports an EncodeFailure whose cause is the given exception.
        DispatchRunnable(callback, 1, "failed", failure).run()
        assertSame(failure, (events.single() as EncodeFailure).cause)

        var configured = 0
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(64, 64, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {}
            // Counts configure flags, so each configure adds 1, the encode flag.
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) { configured += flags }
        }))
        fun encoder(state: Int, stopOnRelease: Boolean = false) = MediaEncoder("Enc", VideoConfig(30, 30), false, callback, direct).also {
            it.configure(MediaCodec.createEncoderByType("video/avc"), MediaFormat.createVideoFormat("video/avc", 64, 64))
            it.state = state
            // The state 5 encoder gets no surface input.
            it.input = if (state == 5) null else SurfaceInput(Surface(SurfaceTexture(0)))
            it.stopOnRelease = stopOnRelease
        }
        val finished = ArrayList<Int>()
        // Pairs of starting and expected states. The runnable sees the starting state (finished is
        // 7, 6, 5, 2) before the end state is set: 7→9, 6→3, 5→2, 2→1.
        for ((state, expected) in listOf(7 to 9, 6 to 3, 5 to 2, 2 to 1)) {
            val e = encoder(state, stopOnRelease = state == 7)
            val before = configured
            run(e, arrayListOf("buffer"), Runnable { finished.add(e.state) }, 25)
            assertEquals(expected, e.state)
            // From state 5 the codec is configured once more and can hand out an input buffer, so
            // it was started again.
            if (state == 5) assertTrue(configured == before + 1 && e.codec.dequeueInputBuffer(0) >= 0)
        }
        assertEquals(listOf(7, 6, 5, 2), finished)
        // Across the runs, the only codec calls logged are stop and flush.
        assertEquals(listOf("mMediaCodec.stop()", "mMediaCodec.flush()"), ShadowLog.getLogsForTag("Enc").map { it.msg }.filter { it.startsWith("mMedia") }.distinct())

        events.clear()
        // Id 27 posts onEncodeStop for state 2 but nothing for state 8. A rejecting executor is
        // caught and logged.
        run(CallbackPoster(encoder(2)), direct, callback, 27)
        run(CallbackPoster(encoder(8)), direct, callback, 27)
        run(CallbackPoster(encoder(2)), Executor { throw RejectedExecutionException() }, callback, 27)
        assertEquals(listOf("stopped"), events)
        assertEquals("Unable to post to the supplied executor.", ShadowLog.getLogsForTag("Enc").last().msg)
    }

    @Test
    fun observersParsersAndStoreEvents() {
        val observer = ValueObserver { events.add(it) }
        val state = ObserverRegistry(ObservedValue("idle"))
        // Id 26 registers the observer with its executor and delivers the current value at once.
        run(state, observer, direct, 26)
        assertSame(direct, state.observers[observer])
        assertSame(state.current, events.single())

        val parser = ExternalParser().also { it.metadataPatterns = mapOf(Regex("Title: (.*)") to "title") }
        val metadata = Metadata()
        // Id 28 matches each line against the parser's patterns and stores the first group under
        // the mapped name.
        run(parser, "Pages: 2\nTitle: Report".byteInputStream(), metadata, 28)
        assertEquals("Report", metadata.get("title"))

        val listener = MutableEventListener { value, error -> events.add(value to error) }
        val error = StoreException("denied")
        // Id 29 forwards both the value and the error. Once muted, the listener drops later
        // events, so events holds only two entries.
        run(listener, "snapshot", error, 29)
        listener.muted = true
        run(listener, "later", null, 29)
        assertEquals("snapshot" to error, events.last())
        assertEquals(2, events.size)
    }
}
