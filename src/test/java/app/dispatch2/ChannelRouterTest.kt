/*
 * Checks ChannelRouter, whose integer kind picks the behaviour of several entry points: a, apply,
 * h (an argument list plus a reply callback), o (a component factory) and then (a task
 * continuation). The h helper turns each reply into a blocking wait of up to five seconds and
 * records which thread replied. This lets store calls that answer from a pool be checked the same
 * way as immediate camera replies. Replies are lists that hold either one result or error details,
 * and tests index into them.
 */
package app.dispatch2

import android.hardware.camera2.CaptureRequest.*
import android.util.*
import androidx.camera.camera2.interop.*
import androidx.camera.core.*
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.lifecycle.LiveData
import camera.DynamicRangeInfo
import camera.SurfaceRequest
import com.google.android.gms.tasks.*
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.sessions.*
import core.AppInstance
import E4.*
import eventstore.*
import firestoreplugin.*
import N2.*
import java.nio.ByteBuffer
import java.util.concurrent.*
import local.IndexEngine
import model.DocumentKey
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import priority.Priority
import q.L0_2
import store.*
import transport.TransportContext

@RunWith(RobolectricTestRunner::class)
class ChannelRouterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Written by the replying thread before it puts into the queue. Reading it after poll returns
     * is visible because queue handoff orders the two.
     */
    private var replier: Thread? = null

    private fun h(kind: Int, vararg args: Any?): List<*> {
        val replies = LinkedBlockingQueue<Any>()
        // The reply must be non-null because the queue rejects null. The arguments are copied into
        // a mutable ArrayList before dispatch.
        ChannelRouter(kind).h(arrayListOf(*args), L0_2(null) { replier = Thread.currentThread(); replies.put(it!!) })
        // If no reply comes within five seconds, poll returns null and the cast fails, so a
        // missing reply fails the test instead of hanging it.
        return replies.poll(5, TimeUnit.SECONDS) as List<*>
    }

    @Test
    fun surfaceLivesUntilRequestIsDone() {
        val request = SurfaceRequest(Size(640, 480), DynamicRangeInfo(1, 8), Range(30, 30))
        // Kind 0 through a gives the request a surface, which stays valid until the request is
        // finished.
        ChannelRouter(0).a(request)
        val surface = request.surface!!
        assertTrue(surface.isValid)
        request.finish()
        assertFalse(surface.isValid)
    }

    @Test
    fun appliesToDatabasesValuesAndEvents() {
        val db = EventStore(context, null, EventStoreConfig(1)).getDatabase()
        // Three contexts with priority values 2, 0 and 1. Only 'a' has extras, the Base64 form of
        // the single byte 7.
        db.execSQL("INSERT INTO transport_contexts VALUES (1,'a',2,?),(2,'b',0,NULL),(3,'c',1,NULL)", arrayOf(Base64.encodeToString(byteArrayOf(7), 0)))
        // Events exist for contexts 1 and 2 only, so context 'c' has none.
        db.execSQL("INSERT INTO events VALUES (1,1,'t',x'00'),(2,1,'t',x'00'),(3,2,'t',x'00')")
        // Kind 1 returns only contexts that have events. Sorting by backend name fixes the order
        // for indexing.
        val found = (ChannelRouter(1).apply(db) as List<*>).map { it as TransportContext }.sortedBy { it.backendName }
        // The stored priority 2 comes back as HIGHEST and 0 as DEFAULT.
        assertEquals(listOf("a" to Priority.HIGHEST, "b" to Priority.DEFAULT), found.map { it.backendName to it.priority })
        // The Base64 extras are decoded back to the original byte.
        assertArrayEquals(byteArrayOf(7), found[0].extras)
        assertNull(found[1].extras)
        // Kind 13 returns the same database instance it was given.
        assertSame(db, ChannelRouter(13).apply(db))
        val bytes = ChannelRouter(0).apply(J3.SessionEvent("SESSION_START", mapOf("id" to "é"))) as ByteArray
        // Kind 0 serializes the event as JSON bytes, with its map under "session_data". A
        // non-ASCII value must survive the round trip.
        assertEquals("é", JSONObject(String(bytes)).getJSONObject("session_data")["id"])
    }

    @Test
    fun cameraCallsReplyWithOneItemOrTheErrorList() {
        val state = LiveData()
        val info = CameraInfo(state, LiveData())
        // Kind 2 replies with the camera's info as the only item.
        assertEquals(listOf(info), h(2, Camera(info)))
        // Kinds 3 and 4 wrap the info's state and zoom LiveData with a matching type tag. The
        // state wrapper holds the same LiveData instance.
        val wrapped = h(3, info)[0] as TypedLiveData
        assertTrue(wrapped.value === state && wrapped.type == LiveDataType.CAMERA_STATE)
        assertEquals(listOf(info.zoomState, LiveDataType.ZOOM_STATE), (h(4, info)[0] as TypedLiveData).let { listOf(it.value, it.type) })
        val options = CaptureRequestOptions(OptionsBundle(mapOf(p.CaptureRequestOptionKeys.optionId(CONTROL_AE_MODE) to 1)))
        // Kind 5 reads one capture request option: a key that is set yields its value, and a
        // missing key yields null.
        assertEquals(listOf(1), h(5, options, CONTROL_AE_MODE))
        assertEquals(listOf(null), h(5, options, CONTROL_AF_MODE))
        // Pixel stride is half the row stride. For the first plane that means row stride 4 and
        // pixel stride 2.
        fun plane(stride: Int, vararg bytes: Byte) = PlaneProxy(ByteBuffer.wrap(bytes), stride, stride / 2)
        val planes = arrayOf(plane(4, 1, 0, 2, 0, 3, 0, 4), plane(2, 9), plane(2, 8))
        val image = ImageProxy(planes)
        assertEquals(listOf(planes.toList()), h(6, image))
        // Kind 8 with width and height 2 packs the planes. Rows start at 0 and 4 and samples are
        // taken every 2 bytes, giving 1,2 and 3,4. The third plane's 8 then comes before the
        // second plane's 9.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 8, 9), h(8, 2L, 2L, planes.toList())[0] as ByteArray)
        assertEquals(listOf(null), h(7, image))
        // After kind 7 has replied, kind 6 on the same image replies with an error list whose
        // first item is the exception's class name.
        assertEquals("IllegalStateException", h(6, image)[0])
        // An empty plane list gives an error list with "INVALID_ARGUMENT" at index 0 and 0 at
        // index 2.
        assertEquals(listOf("INVALID_ARGUMENT", 0), h(8, 2L, 2L, listOf<Any>()).let { listOf(it[0], it[2]) })
        val factory = MeteringPointFactory(100f, 200f)
        val point = h(10, factory, 50.0, 50.0)[0] as MeteringPoint
        // On a 100×200 factory, (50, 50) normalizes to 0.5 and 0.25, and the point gets a size of
        // 0.15.
        assertEquals(listOf(0.5f, 0.25f, 0.15f), listOf(point.x, point.y, point.size))
        // Kind 11 creates a point with size 0.3 and kind 9 reads that size back. The reply is the
        // float 0.3f widened to double, not the double 0.3.
        assertEquals(listOf(0.3f.toDouble()), h(9, h(11, factory, 0.0, 0.0, 0.3)[0]))
        assertEquals(listOf("ratio"), h(12, ResolutionSelector("ratio")))
    }

    @Test
    fun firestoreCallsReplyLaterFromPool() {
        // Registers the app under "router" so PigeonApp("router", …) resolves to the same store
        // across the calls below.
        AppInstance.initialize(context, "router")
        val app = PigeonApp("router", "(default)")
        val store = FirestorePlugin.getFirestore(app)
        val set = { path: String, n: Int -> WriteCommand(WriteType.SET, path, mapOf("n" to n), DocumentOption(null, null)) }
        // Kind 23 writes all three documents as one batch, and the reply comes from a thread other
        // than the test's.
        assertEquals(listOf(null), h(23, app, listOf(set("c/a", 1), set("c/b", 2), set("d/e", 3))))
        assertNotSame(Thread.currentThread(), replier)
        assertEquals(mapOf("n" to 3), store.documents[DocumentKey("d/e")])
        assertEquals(listOf(null), h(25, app, IndexRequest.ENABLE_INDEX_AUTO_CREATION))
        assertTrue((store.client.engine as IndexEngine).autoIndexing)
        // Registers the named query "all" against collection "c" for kind 24 to resolve.
        store.namedQueries["all"] = "c"
        val docs = listOf(mapOf("path" to "c/a", "data" to mapOf("n" to 1)), mapOf("path" to "c/b", "data" to mapOf("n" to 2)))
        val get = K4.GetOptions(SourceOption.CACHE, TimestampOption.NONE)
        assertEquals(listOf(mapOf("documents" to docs)), h(24, app, "all", get))
        // An unknown query name gives an error reply whose first item is "StoreException".
        assertEquals("StoreException", h(24, app, "none", get)[0])
        val stages = listOf(mapOf("stage" to "collection", "path" to "c"), mapOf("stage" to "limit", "limit" to 1))
        // Kind 26 applies the stages in order, collection "c" and then a limit of 1, so only the
        // first document comes back.
        assertEquals(listOf(mapOf("documents" to docs.take(1))), h(26, app, stages, mapOf<Any, Any>()))
        assertEquals(listOf(null), h(28, app))
        assertEquals(listOf(null), h(27, app))
        assertTrue(store.client.remoteStore.networkEnabled)
        // Kind 99 is the call that turns the network off. After kinds 28 and 27 it was still
        // enabled.
        assertEquals(listOf(null), h(99, app))
        assertFalse(store.client.remoteStore.networkEnabled)
    }

    @Test
    fun buildsComponents() {
        val app = AppInstance.initialize(context, "components")
        val version = H3.LibraryVersion("fire-core", "1.0")
        // The container resolves each class key to a set of instances, here the app and a single
        // library version.
        val container = ComponentContainer(mapOf(ComponentKey.of(AppInstance::class.java) to setOf(app), ComponentKey.of(H3.LibraryVersion::class.java) to setOf(version)))
        assertSame(app, (ChannelRouter(0).o(container) as FirebaseInstallations).app)
        val agent = ChannelRouter(16).o(container) as H3.LibraryVersions
        assertEquals(setOf(version), agent.libraryVersions)
        // Two separate kind 16 agents share the same non-null registrar.
        assertTrue(agent.registrar != null && agent.registrar === (ChannelRouter(16).o(container) as H3.LibraryVersions).registrar)
        assertSame(app, (ChannelRouter(20).o(container) as FirebaseSessions).app)
        assertSame(app, (ChannelRouter(2).o(container) as SessionsSettings).app)
    }

    @Test
    fun convertsAppCheckTokens() {
        // Kind 14 turns the exchange response into a stored token, parsing "60s" into 60000
        // milliseconds.
        val token = ChannelRouter(14).then(G2.TokenExchangeResponse("t1", "60s")).result as tokens.StoredToken
        assertEquals(listOf("t1", 60_000L), listOf(token.token, token.expiresIn))
        // Kind 0 continues a task into a TokenResult that carries either the token or an error.
        fun result(task: Task<Any?>) = (ChannelRouter(0).then(task) as Task<*>).result as G2.TokenResult
        assertEquals("t1", result(Tasks.forResult(token)).token)
        val failed = result(Tasks.forException(Exception("no")))
        // A failed task still yields a fixed token string, alongside the exception's message.
        assertEquals(listOf("eyJlcnJvciI6IlVOS05PV05fRVJST1IifQ==", "no"), listOf(failed.token, failed.error!!.message))
        // An exception with no message gets the default error text.
        assertEquals("Unknown error generating App Check token", result(Tasks.forException(Exception())).error!!.message)
    }
}
