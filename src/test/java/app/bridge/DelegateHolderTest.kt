/*
 * Exercises DelegateHolder across many unrelated targets, usually built with a target and an
 * integer second argument: cascading-menu hover timing, child layout bounds, capture-session
 * failures, accessibility and localization channels, bitmap and stored-document decoding, an
 * overlay migration, cached settings, a torch quirk, navigation messages, pending updates and
 * measurement logging. Each test builds its target from fakes, drives it through the holder and
 * then asserts the state the target ends in or the values gathered in the shared events list.
 * Replies made with reply() append their answer to events, so the order of events follows the
 * order of answers.
 */
package app.bridge

import android.content.ContextWrapper
import android.graphics.Bitmap
import android.hardware.camera2.*
import android.os.*
import android.util.Log
import android.util.SparseIntArray
import android.view.*
import android.view.accessibility.*
import android.widget.FrameLayout
import java.nio.ByteBuffer
import java.util.concurrent.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import q.L0_2

@RunWith(RobolectricTestRunner::class)
class DelegateHolderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = ArrayList<Any?>()
    /**
     * Each reply appends the value it receives to events.
     */
    private fun reply() = L0_2(null, null) { events.add(it) }
    /**
     * Shared timestamp used as the read and update time of every stored document, batch and target
     * built below.
     */
    private val time = proto.ProtoTimestamps.timestampOf(0, 5)

    @Test
    fun hoversSubMenus() {
        val popup = j.CascadingPopup(Handler(Looper.getMainLooper()))
        val (outer, inner, sub) = List(3) { j.Menu() }
        popup.menus.addAll(listOf(j.ShowingMenu(outer), j.ShowingMenu(inner)))
        val holder = DelegateHolder(popup, 0)
        // Hovering an item that has a submenu schedules the swap: after 199 ms both menus are
        // still shown, and the extra millisecond that reaches 200 ms replaces inner with sub.
        holder.a(outer, j.PopupItem(true, sub))
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS)
        assertEquals(2, popup.menus.size)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(listOf(outer, sub), popup.menus.map { it.menu })
        // A new hover from outer, a selection on outer and a hover from a menu that is not in the
        // stack leave the stack at outer and sub, even after a full second.
        holder.a(outer, j.PopupItem(true, inner))
        holder.f(outer, org.robolectric.fakes.RoboMenuItem())
        holder.a(j.Menu(), j.PopupItem(true, inner))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf(outer, sub), popup.menus.map { it.menu })
    }

    @Test
    fun boundsChildren() {
        val parent = object : ViewGroup(context) {
            // The only child is laid out at top 18 and bottom 68, inside a parent with top padding
            // 10 and bottom padding 20.
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = getChildAt(0).layout(0, 18, 50, 68)
        }.also { it.setPadding(0, 10, 0, 20) }
        // Decor insets of 4 top and 6 bottom plus margins of 8 top and 2 bottom widen the child's
        // decorated bounds.
        val params = DecoratedLayoutParams(50, 50).also { it.decorInsets.set(0, 4, 0, 6); it.topMargin = 8; it.bottomMargin = 2 }
        val child = View(context).also { parent.addView(it, params) }
        val holder = DelegateHolder(LayoutManager(parent), 0)
        parent.layout(0, 0, 100, 200)
        assertSame(child, holder.i(0))
        // Worked: start is the top padding 10, end is 200 − 20 = 180, decorated top is 18 − 4 − 8
        // = 6 and decorated bottom is 68 + 6 + 2 = 76.
        assertEquals(listOf(10, 180, 18 - 4 - 8, 68 + 6 + 2), listOf(holder.e(), holder.g(), holder.b(child), holder.l(child)))
    }

    @Test
    fun closesFailedSessions() {
        // Each session starts in a chosen numeric state, so each outcome can be checked by the
        // state it leaves behind.
        fun session(state: Int) = q.CaptureSession(q.SessionOpener()).also { it.state = state }
        val failing = session(5)
        DelegateHolder(failing, 0).onFailure(RuntimeException())
        val cancelled = session(6)
        DelegateHolder(cancelled, 0).onFailure(CancellationException())
        val idle = session(2)
        DelegateHolder(idle, 0).onFailure(RuntimeException())
        DelegateHolder(idle, 0).onSuccess(null)
        // A failure in state 5 moves the session to 8 and stops the opener; a cancellation in
        // state 6 keeps state 6 but still stops the opener; a session in state 2 stays at 2 after
        // both a failure and a success.
        assertEquals(listOf(8, 6, 2), listOf(failing.state, cancelled.state, idle.state))
        assertTrue(failing.opener.stopped && cancelled.opener.stopped)
    }

    @Test
    fun answersAccessibilityMessages() {
        val manager = context.getSystemService(AccessibilityManager::class.java)!!
        // Accessibility is switched on so that the bridge sends events, which the root's override
        // records.
        shadowOf(manager).setEnabled(true)
        val root = object : FrameLayout(context) {
            override fun requestSendAccessibilityEvent(child: View, event: AccessibilityEvent) = events.add(event.eventType)
        }
        val view = View(context).also { root.addView(it) }
        val channel = k2.MethodChannel(q4.BinaryMessenger(), "flutter/accessibility", z4.JsonMethodCodec.INSTANCE, 0)
        val holder = DelegateHolder(channel, 0)
        // A message sent before any handler is attached still gets a reply, recorded as the first
        // null.
        holder.h(null, reply())
        channel.accessibilityHandler = io.flutter.view.AccessibilityMessageHandler(io.flutter.view.AccessibilityBridge(view, manager))
        // All five messages share node id 3 and the message text hello.
        fun message(type: String) = hashMapOf("type" to type, "data" to hashMapOf("message" to "hello"), "nodeId" to 3)
        listOf("tooltip", "announce", "tap", "focus", "longPress").forEach { holder.h(message(it), reply()) }
        // The tooltip message replies null without sending an event; each of the other four first
        // sends one accessibility event of its own type to the root and then replies null.
        assertEquals(listOf(null, null, AccessibilityEvent.TYPE_ANNOUNCEMENT, null, 1, null, 8, null, 2, null), events)
    }

    @Test
    fun answersLocalizationCalls() {
        // Records error codes, the not-implemented signal and success values in the order they
        // arrive.
        val result = object : l4.MethodResult {
            override fun a(details: Any?, code: String, message: String?) { events.add(code) }
            override fun b() { events.add("not implemented") }
            override fun d(value: Any?) { events.add(value) }
        }
        // Reporting the package name as android makes lookups resolve against the platform's own
        // resources, so key ok gives OK.
        val strings = H3.StringResources(object : ContextWrapper(context) { override fun getPackageName() = "android" })
        val holder = DelegateHolder(L0_2(null, strings), 0)
        holder.j(L0_2("Localization.getStringResource", JSONObject("{\"key\":\"ok\"}")), result)
        holder.j(L0_2("Localization.getStringResource", JSONObject("{\"key\":\"ok\",\"locale\":\"en-US\"}")), result)
        // A request without a key yields an error; an unknown method yields not-implemented only
        // when the holder has strings, while a holder without them leaves the result untouched.
        holder.j(L0_2("Localization.getStringResource", JSONObject("{}")), result)
        holder.j(L0_2("other", null), result)
        DelegateHolder(L0_2(null, null), 0).j(L0_2("other", null), result)
        assertEquals(listOf("OK", "OK", "error", "not implemented"), events)
    }

    @Test
    fun decodesBitmapsAndStoredProtos() {
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A 2×3 PNG goes through decodeBitmap, which must report height 3.
        assertEquals(3, DelegateHolder(null, 0).decodeBitmap(ByteBuffer.wrap(png.toByteArray()), s4.ImageInfo())!!.height)

        // The serializer is bound to project p and database d, matching the document name below.
        val serializer = DelegateHolder(L0_2(s3.DatabaseId("p", "d")), 0)
        val name = "projects/p/databases/d/documents/c/1"
        val fields = mapOf("a" to Q3.Value(3, 1L))
        val deleted = serializer.decodeDocument(w3.MaybeDocument(w3.NoDocument(name, time), null, null, true))
        val found = serializer.decodeDocument(w3.MaybeDocument(null, Q3.Document(name, fields, time), null, false))
        val unknown = serializer.decodeDocument(w3.MaybeDocument(null, null, w3.UnknownDocument(name, time), false))
        // Each MaybeDocument variant maps to its own type and state pair, and a found document
        // keeps its fields.
        assertEquals(listOf(3 to 2, 2 to 1, 4 to 2), listOf(deleted, found, unknown).map { it.documentType to it.documentState })
        assertEquals(fields, found.value.fields)
        // A MaybeDocument with none of the three variants set throws AssertionError.
        assertThrows(AssertionError::class.java) { serializer.decodeDocument(w3.MaybeDocument(null, null, null, false)) }

        val set = Q3.Write(Q3.Document(name, fields, time), null, null, null)
        val transform = Q3.Write(null, null, Q3.DocumentTransform(listOf(Q3.FieldTransform("t"))), null)
        // Batch 7 holds a set, a transform-only write and a delete by name; the transform is
        // folded into the set before it, giving two mutations: the first carries transform t, the
        // second has no value and no transforms.
        val batch = serializer.decodeMutationBatch(w3.WriteBatch(7, time, emptyList(), listOf(set, transform, Q3.Write(null, name, null, null))))
        assertEquals(listOf(listOf(Q3.FieldTransform("t")), emptyList<Q3.FieldTransform>()), batch.mutations.map { it.transforms })
        // The source set write itself is left without update transforms.
        assertTrue(set.updateTransforms.isEmpty() && batch.mutations[1].value == null)

        fun target(query: Q3.QueryTarget? = null, docs: Q3.DocumentsTarget? = null, pipeline: Q3.PipelineQueryTarget? = null) =
            serializer.decodeTargetData(w3.Target(9, time, time, com.google.protobuf.ByteString.EMPTY, 3, query, docs, pipeline)).target
        // A structured query over collection c under the database root decodes to a plain query
        // target on path c.
        assertEquals(p3.Target(s3.ResourcePath(listOf("c")), null), (target(query = Q3.QueryTarget("projects/p/databases/d/documents", Q3.StructuredQuery("c", false))) as p3.TargetWrapper).target)
        // A documents target keeps only the path after the documents root, here c/1.
        assertEquals(s3.ResourcePath.fromString("c/1"), (target(docs = Q3.DocumentsTarget(listOf(name))) as p3.TargetWrapper).target.path)
        fun pipeline(vararg stages: Q3.PipelineStage) = target(pipeline = Q3.PipelineQueryTarget(Q3.StructuredPipeline(Q3.Pipeline(stages.toList()))))
        // Pipeline stages decode in order, and the second one is a Limit carrying 5.
        val stages = (pipeline(Q3.PipelineStage("collection", listOf(Q3.Value(8, "/c"))), Q3.PipelineStage("limit", listOf(Q3.Value(3, 5L)))) as p3.PipelineWrapper).pipeline.stages
        assertEquals(5, (stages[1] as u3.Limit).limit)
        // An unknown stage name is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { pipeline(Q3.PipelineStage("shuffle", emptyList())) }

        val orders = DelegateHolder.toSortOrders(O3.FieldIndex(listOf(O3.IndexedField("a", 1, O3.Direction.ASCENDING), O3.IndexedField("b", 1, O3.Direction.DESCENDING), O3.IndexedField("c", 2, O3.Direction.ASCENDING))))
        // Ascending and descending fields of type 1 and an ascending field of type 2 give segments
        // of kinds 1, 2 and 3.
        assertEquals(listOf(1, 2, 3), orders.map { (it as s3.IndexSegment).kind })
    }

    @Test
    fun runsOverlayMigrationAndReadsSettings() {
        val database = local.LocalDatabase(context, null)
        // Recording BUILD_OVERLAYS as pending lets run() perform that migration, after which the
        // marker row is gone.
        database.execute("INSERT INTO data_migrations (migration_name) VALUES (?)", "BUILD_OVERLAYS")
        DelegateHolder(database, 0).run()
        assertEquals(0, database.query("SELECT * FROM data_migrations").open().use { it.count })

        val holder = DelegateHolder(Z2.FileStore(context.filesDir))
        // Without a settings file the result is null; valid JSON is parsed, and malformed JSON
        // gives null instead of throwing.
        assertNull(holder.readCachedSettings())
        val file = holder.target as java.io.File
        file.writeText("{\"cache_duration\":5}")
        assertEquals(5, holder.readCachedSettings()!!.getInt("cache_duration"))
        file.writeText("{bad")
        assertNull(holder.readCachedSettings())
    }

    @Test
    fun decidesTorchAndBuildsTargets() {
        // Builds characteristics that advertise the given auto-exposure modes and asks whether the
        // torch quirk wants the torch for 3A.
        fun torch(vararg modes: Int): Boolean {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, modes)
            val quirk = androidx.camera.camera2.internal.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk(r.CameraCharacteristicsCompat(characteristics))
            return DelegateHolder(B0.Quirks(listOf(quirk))).shouldUseTorchFor3a()
        }
        // Modes 0 and 1 need the torch, adding mode 5 removes that need, and with no quirks the
        // answer is false.
        assertEquals(listOf(true, false, false), listOf(torch(0, 1), torch(0, 1, 5), DelegateHolder(B0.Quirks(emptyList())).shouldUseTorchFor3a()))

        // The single-integer constructor builds a SparseIntArray for 3 and no target for 24.
        assertTrue(DelegateHolder(3).target is SparseIntArray)
        assertNull(DelegateHolder(24).target)
        val messenger = q4.BinaryMessenger()
        // Constructing the holder registers a handler for the navigation channel on messenger.
        DelegateHolder(messenger)
        for (text in listOf("{\"method\":\"popRoute\"}", "not json")) {
            messenger.send("flutter/navigation", java.nio.charset.StandardCharsets.UTF_8.encode(text)) { events.add(java.nio.charset.StandardCharsets.UTF_8.decode(it!!).toString()) }
        }
        // popRoute is answered with an envelope holding null, and text that does not parse is
        // answered with an error envelope carrying Invalid JSON.
        assertEquals(listOf("[null]", "[\"error\",\"Invalid JSON\",null]"), events)
        // A null target paired with a Handler throws NullPointerException.
        assertThrows(NullPointerException::class.java) { DelegateHolder(null, Handler(Looper.getMainLooper())) }
    }

    @Test
    fun flushesPendingUpdates() {
        val setting = x.PendingSetting(1) { events.add(it) }
        val holder = DelegateHolder(setting, 0)
        setting.pending.set(1)
        // Only the first flush delivers a value; after the later pending 2 the callback gets
        // nothing more, and the pending slot ends empty.
        holder.flushPendingUpdate()
        setting.pending.set(2)
        holder.flushPendingUpdate()
        holder.flushPendingUpdate()
        assertEquals(listOf(1), events)
        assertNull(setting.pending.get())
    }

    @Test
    fun logsMeasurementEvents() {
        val bundle = Bundle().also { it.putString("k", "v") }
        val log = k2.EventLog()
        // Kind 11 with an empty app id logs an _err event under origin auto; a non-empty app id
        // throws IllegalStateException and logs nothing.
        DelegateHolder(log, 11).logEvent("", "name", bundle)
        assertThrows(IllegalStateException::class.java) { DelegateHolder(log, 11).logEvent("app", "name", bundle) }
        assertEquals(Triple("auto", "_err", bundle), log.events.single())

        val prefs = context.getSharedPreferences("measurement", 0)
        // With the URL-event TTL set to 0, the fetch counts as expired once the 2 ms sleep below
        // has passed.
        val service = k2.MeasurementService(prefs, k2.Config(mapOf(k2.Flags.urlEventTtl.key to 0L)), false)
        val client = k2.MeasurementClient(service, service.worker)
        // Through the client, an event without an app id is dropped with a warning under tag FA,
        // while an event with an app id is kept.
        DelegateHolder(client, 0).logEvent("", "dropped", bundle)
        DelegateHolder(client, 0).logEvent("app", "kept", bundle)
        val holder = DelegateHolder(service, 0)
        assertFalse(holder.hasStoredTimestamp() || holder.isFetchExpired())
        val done = CountDownLatch(1)
        // Both calls run on the service worker, and the stored URL event ends as the path plus the
        // bundle as a query string, /open?k=v.
        service.worker.execute { holder.recordUrlEvent("/open", Bundle()); holder.recordUrlEvent("/open", bundle); done.countDown() }
        done.await(5, TimeUnit.SECONDS)
        assertEquals("/open?k=v", prefs.getString("url_event", null))
        Thread.sleep(2)
        assertTrue(holder.hasStoredTimestamp() && holder.isFetchExpired())
        assertEquals("kept", client.events.single().second)
        assertEquals("AppId not known when logging event: dropped", ShadowLog.getLogsForTag("FA").single().msg)
    }

    @Test
    fun routesLogLevelsAndSmallHelpers() {
        val holder = DelegateHolder(k2.ServiceLogger(k2.MeasurementService(context.getSharedPreferences("fa", 0), k2.Config(emptyMap()), false)), 0)
        // Levels map as 1 to DEBUG, 2 to WARN, 5 to ERROR, 4 to VERBOSE and 3 to INFO; up to three
        // arguments are appended after a colon and joined by commas, while four leave the message
        // bare.
        holder.zza(1, "m", emptyList<Any>(), false, false)
        holder.zza(2, "m", listOf("a"), true, false)
        holder.zza(5, "m", listOf("a", "b"), false, true)
        holder.zza(4, "m", listOf("a", "b", "c"), false, false)
        holder.zza(3, "m", listOf(1, 2, 3, 4), false, false)
        assertEquals(listOf(Log.DEBUG to "m", Log.WARN to "m: a", Log.ERROR to "m: a, b", Log.VERBOSE to "m: a, b, c", Log.INFO to "m"),
            ShadowLog.getLogsForTag("FA").map { it.type to it.msg })

        // Only the string 1 maps to GRANTED; an empty or two-character string gives UNINITIALIZED.
        assertEquals(listOf(k2.ConsentStatus.GRANTED, k2.ConsentStatus.UNINITIALIZED, k2.ConsentStatus.UNINITIALIZED), listOf("1", "", "11").map { DelegateHolder.fromSingleChar(it).target })
        // Results match integer division: 7/3 and 6/3 give 2, and 2/3 gives 0.
        assertEquals(listOf(2, 2, 0), listOf(7 to 3, 6 to 3, 2 to 3).map { DelegateHolder.countWrappedRows(it.first, it.second) })
    }
}
