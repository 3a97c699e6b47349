/*
 * Checks TaskDispatcher, one class whose constructor mostly takes a target and an integer kind and
 * whose methods carry out the operation that kind selects on that target. Each test builds real
 * collaborators such as ring buffers, a local HTTP server, credentials providers, caches and
 * camera pipelines, calls one dispatcher method, and then checks the result or the state left on
 * the target. The direct executor runs work inline, so completions can be asserted on the next
 * line. The doc helper builds found documents whose two versions equal the given read time, which
 * is the input the backfill and document read tests depend on.
 */
package app.dispatch4

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureResult
import app.futures.Completer
import camera.*
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import core.AppInstance
import java.net.*
import java.util.concurrent.*
import java.util.zip.*
import m3.*
import model.DocumentKey
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import q.*
import r3.*
import s3.*

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    private val events = ArrayList<Any?>()
    // Runs each task on the calling thread, so callbacks finish before the submitting call
    // returns.
    private val direct = Executor { it.run() }
    private val context = RuntimeEnvironment.getApplication()
    // Firestore instance for project "app" and database "(default)", shared by the document read
    // tests.
    private val firestore = FirebaseFirestore(context, "(default)", "app")

    private fun key(path: String) = DocumentKey(path)
    // Both SnapshotVersion arguments equal readTime, and data defaults to field a set to 1.
    private fun doc(path: String, readTime: Long, data: Map<String, Any?> = mapOf("a" to 1)) =
        Document.found(key(path), SnapshotVersion(readTime), SnapshotVersion(readTime), data)

    @Test
    fun receivesImagesAndMapsValues() {
        val buffer = ImageRingBuffer(1)
        val images = List(2) { i -> AutoCloseable { events.add("closed $i") } }
        val dispatcher = TaskDispatcher(ZslControl(buffer), 16)
        // Feeding two images into a buffer of capacity one evicts and closes the first, so only
        // image 1 stays buffered and only "closed 0" is recorded.
        images.forEach { image -> dispatcher.onImageReceived(object : D.ImageProxy { override fun acquireLatestImage() = image }) }
        // An acquire that throws is logged under ZslControlImpl with the exception message and is
        // not passed on to the caller.
        dispatcher.onImageReceived(object : D.ImageProxy { override fun acquireLatestImage() = throw IllegalStateException("closed") })
        assertEquals(listOf(images[1]), buffer.images.toList())
        assertEquals(listOf("closed 0"), events)
        assertTrue(ShadowLog.getLogsForTag("ZslControlImpl").single().msg.endsWith("closed"))

        val counter = x.ImageCounter { events.add(it) }
        val proxy = object : D.ImageProxy { override fun acquireLatestImage() = null }
        // The counter counts a proxy even when it yields no image, and it passes the proxy itself
        // to its callback.
        TaskDispatcher(counter, 0).onImageReceived(proxy)
        assertEquals(1 to proxy, counter.imageCount to events.last())

        // With kind 0, map applies the converter, so 7L becomes "7"; with kind 19 it applies the
        // document predicate.
        assertEquals("7", TaskDispatcher(ValueConverter { it.toString() }, 0).map(7L))
        assertEquals(true, TaskDispatcher(p3.DocumentFilter { it.exists() }, 19).map(doc("c/1", 1)))
        // Kind 3 checks each document against the query a == 1, so a = 1 gives true and a = 2
        // gives false.
        assertEquals(listOf(true, false), listOf(1, 2).map { TaskDispatcher(QueryFilter(Query("a", 1)), 3).map(doc("c/1", 1, mapOf("a" to it))) })
    }

    @Test
    fun postsLogRequests() {
        // Port 0 lets the system choose a free port; each request body is gunzipped and recorded
        // with its api key header.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            events.add(GZIPInputStream(exchange.requestBody).readBytes().decodeToString() to exchange.requestHeaders.getFirst("X-Goog-Api-Key"))
            when (exchange.requestURI.path) {
                "/ok" -> {
                    exchange.responseHeaders.add("Content-Encoding", "gzip")
                    exchange.sendResponseHeaders(200, 0)
                    GZIPOutputStream(exchange.responseBody).use { it.write("{\"nextRequestWaitMillis\":\"250\"}".toByteArray()) }
                }
                "/moved" -> exchange.responseHeaders.add("Location", "http://127.0.0.1/next").also { exchange.sendResponseHeaders(307, -1) }
                else -> exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        // Encodes a LogRequest as a JSON object that holds only its source.
        val encoders = mapOf<Class<*>, j3.ObjectEncoder>(u1.LogRequest::class.java to j3.ObjectEncoder { v, w -> w.write(mapOf("source" to (v as u1.LogRequest).source)) })
        val dispatcher = TaskDispatcher(t1.TransportBackend(5000, t1.EncoderHolder(j3.JsonEncoderConfig(encoders, emptyMap(), null, true))), 0)
        fun post(url: String, key: String?) = dispatcher.postRequest(k2.TransportRequest(URL(url), key, u1.LogRequest("app", emptyList())))
        val base = "http://127.0.0.1:${server.address.port}"
        val ok = post("$base/ok", "key")
        val moved = post("$base/moved", null)
        val gone = post("$base/gone", null)
        server.stop(0)
        // Opening and closing a ServerSocket gives a port with nothing listening, so the
        // connection is refused.
        val refused = post("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/ok", null)
        // Only the 200 response parses a wait time, 250; the redirect and the 404 report 0, and a
        // refused connection is reported as status 500 and not thrown.
        assertEquals(listOf(200 to 250L, 307 to 0L, 404 to 0L, 500 to 0L), listOf(ok, moved, gone, refused).map { it.status to it.nextRequestWaitMillis })
        assertEquals(URL("http://127.0.0.1/next"), moved.redirect)
        // The first two recorded requests show a gzip-encoded JSON body and an api key header that
        // is sent only when a key is given.
        assertEquals(listOf("{\"source\":\"app\"}" to "key", "{\"source\":\"app\"}" to null), events.take(2))
    }

    @Test
    fun setsUpProvidersAndReadsFlash() {
        val appCheck = G2.DefaultAppCheck().also { it.appCheckListeners.add("listener") }
        val appCheckProvider = n3.AppCheckCredentialsProvider()
        // Kind 5 with no cached token registers the provider's token listener, turns on auto
        // refresh and leaves the token null.
        TaskDispatcher(appCheckProvider, 5).onProviderReady { appCheck }
        assertEquals(listOf(appCheckProvider.tokenListener), appCheck.tokenListeners)
        assertTrue(appCheck.tokenRefresher.autoRefresh && appCheckProvider.token == null)
        appCheck.cachedToken = tokens.StoredToken("t", System.currentTimeMillis(), 60_000)
        TaskDispatcher(n3.AppCheckCredentialsProvider(), 5).onProviderReady { appCheck }
        // Once a token is cached, readying appCheckProvider again gives it the token "t".
        TaskDispatcher(appCheckProvider, 5).onProviderReady { appCheck }
        assertEquals("t", appCheckProvider.token!!.token)

        val auth = FirebaseAuth.getInstance(AppInstance.initialize(context, "auth"))
        auth.currentUser = authimpl.AuthUserImpl("auth", "uid-1", "token")
        val authProvider = n3.AuthCredentialsProvider { events.add(it.id) }
        // Kind 0 reports the current user's uid at once, registers the id-token listener and
        // starts refreshing; a later currentUser change notifies the callback again.
        TaskDispatcher(authProvider, 0).onProviderReady { auth }
        assertEquals(listOf("uid-1"), events)
        assertEquals(listOf(authProvider.idTokenListener), auth.idTokenListeners)
        assertTrue(auth.idTokenListenerCountTracker.refreshing)
        auth.currentUser = authimpl.AuthUserImpl("auth", "uid-2", "token")
        assertEquals(listOf("uid-1", "uid-2"), events)

        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        // Kind 9 reads flash availability from the characteristics, which the shadow sets to true.
        assertEquals(true, TaskDispatcher(r.CharacteristicsCompat(characteristics), 9).get())
    }

    @Test
    fun backfillsIndexes() {
        // The cache holds three documents in c with read times 1 to 3, and one in d.
        val cache = DocumentCache().also { c -> listOf(doc("c/1", 1), doc("c/2", 2), doc("c/3", 3), doc("d/1", 1)).forEach { c.documents[it.key] = it } }
        val overlays = OverlayCache().also {
            // c/9 exists only as a set overlay at batch 5, and d/1 has a delete overlay at batch
            // 6.
            it.overlays[key("c/9")] = t3.Overlay(5, mutation.SetOp(key("c/9"), mapOf("b" to 2), docs.WriteOptions.OVERWRITE))
            it.overlays[key("d/1")] = t3.Overlay(6, mutation.DeleteOp(key("d/1"), mutation.Condition.NONE))
        }
        val indexManager = IndexManager().also { it.offsets["c"] = IndexOffset.NONE; it.offsets["d"] = IndexOffset.NONE }
        val store = LocalStore(indexManager, LocalDocumentsView(cache, overlays))
        val backfiller = IndexBackfiller(local.LocalDatabase(context, null), BackfillScheduler(store), LocalStoreProvider(store), 3)
        // The first pass processes three documents and moves c's offset to read time 3 with batch
        // id -1.
        assertEquals(3, TaskDispatcher(backfiller, 18).get())
        assertEquals(3L to -1, indexManager.offsets["c"]!!.let { it.readTime.micros to it.largestBatchId })
        // The second pass processes two more and moves c's offset to key c/3 and batch 5; the
        // overlay-only c/9 is indexed with its overlay data, and the deleted d/1 is never indexed.
        assertEquals(2, TaskDispatcher(backfiller, 18).get())
        assertEquals(Triple(3L, "c/3", 5), indexManager.offsets["c"]!!.let { Triple(it.readTime.micros, it.documentKey.path, it.largestBatchId) })
        assertEquals(mapOf("b" to 2), indexManager.indexed[key("c/9")]!!.data)
        assertEquals(setOf("c/1", "c/2", "c/3", "c/9"), indexManager.indexed.keys.map { it.path }.toSet())
    }

    @Test
    fun completesCaptureSteps() {
        var submitted: CaptureCallback? = null
        val preCapture = PreCapture(PreCaptureSession(AeController { submitted = it }), CaptureState())
        val completers = List(6) { Completer() }
        // handleCompletion returns a description and ties the completer to the operation; even a
        // failed AE pre-capture request marks pre-capture as triggered and completes the
        // completer.
        assertEquals("AePreCapture", TaskDispatcher(preCapture, 10).handleCompletion(completers[0]))
        submitted!!.onCaptureFailed(IllegalStateException())
        assertTrue(preCapture.state.preCaptureTriggered && completers[0].future.isDone)
        val flash = FlashControl().also { it.torchOn = true }
        // Kind 11 turns the torch off and completes the completer at once.
        assertEquals("invokePostCaptureFuture", TaskDispatcher(PostCapture(PostCaptureCameraControl(flash)), 11).handleCompletion(completers[1]))
        assertTrue(!flash.torchOn && completers[1].future.isDone)
        // This dispatcher takes a capture submitter instead of a kind, and its completer finishes
        // only when the submitted callback reports completion.
        assertEquals("submitStillCapture", TaskDispatcher(PipelineCameraControl(direct).let { CapturePipeline(0, Executors.newSingleThreadScheduledExecutor(), it) }, D.CaptureSubmitter { submitted = it }).handleCompletion(completers[2]))
        submitted!!.onCaptureCompleted()
        assertTrue(completers[2].future.isDone)
        val listener = RequestCompleteListener()
        assertEquals("RequestCompleteListener[$listener]", TaskDispatcher(listener, 22).handleCompletion(completers[3]))
        // Running the deferred task with kind 19 on the listener is what completes completers[3].
        app.backpress.DeferredTaskRunnable(listener, 19).run()
        assertTrue(completers[3].future.isDone)
        val manager = context.getSystemService(android.hardware.camera2.CameraManager::class.java)!!
        val presence = app.presence.CameraPresenceSource(app.compat.CameraManagerWrapper(manager), direct)
        // With no cameras registered, the fetched availability is an empty list.
        assertEquals("FetchData for CameraAvailability", TaskDispatcher(presence, 15).handleCompletion(completers[4]))
        assertEquals(emptyList<Any>(), completers[4].future.get())
        var received: Any? = null
        // onSuccess passes the result straight to the callback.
        TaskDispatcher(w0.ResultCallback { received = it }, 0).onSuccess("done")
        assertEquals("done", received)
    }

    @Test
    fun shutsCameraXDownAfterReleases() {
        val repository = UseCaseTracker()
        val cameras = List(2) { Camera() }
        cameras.forEachIndexed { i, c -> repository.cameras["$i"] = CameraUser(c) }
        val cameraX = x.CameraXInstance(repository, direct)
        val done = Completer()
        // Shutdown releases every tracked camera: each is marked closing with device state 7, the
        // repository is emptied, the completer finishes and the release future is cleared; a
        // second shutdown still completes its own completer.
        assertEquals("CameraX shutdownInternal", TaskDispatcher(cameraX, 0).handleCompletion(done))
        assertTrue(repository.cameras.isEmpty() && cameras.all { it.closing && it.device.state == 7 })
        assertTrue(done.future.isDone && repository.releaseFuture == null)
        val again = Completer()
        TaskDispatcher(cameraX, 0).handleCompletion(again)
        assertTrue(again.future.isDone)
    }

    @Test
    fun waitsForCaptureResults() {
        val control = PipelineCameraControl(direct)
        // The first argument gives the pipeline 50 ms to wait for a converged result.
        val pipeline = CapturePipeline(TimeUnit.MILLISECONDS.toNanos(50), Executors.newSingleThreadScheduledExecutor(), control)
        val dispatcher = TaskDispatcher(pipeline, 0)
        // apply(false) completes at once with null and waits for no result.
        assertNull(dispatcher.apply(false).get())
        // apply(true) adds a listener that skips the searching AE state, completes with the first
        // converged result, and then removes itself.
        val waiting = dispatcher.apply(true)
        control.onCaptureResult(TotalCaptureResultBuilder.newBuilder().set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_SEARCHING).build())
        assertEquals(1, control.listeners.size)
        val converged = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED).build()
        control.onCaptureResult(converged)
        assertSame(converged, waiting.get(1, TimeUnit.SECONDS))
        assertTrue(control.listeners.isEmpty())
        // No further result arrives, so this wait runs out and the future completes with null.
        assertNull(dispatcher.apply(true).get(1, TimeUnit.SECONDS))
    }

    @Test
    fun continuesDocumentReads() {
        val found = doc("c/1", 4)
        // Kind 2 turns a document with local changes into a snapshot result marked as from cache
        // and with pending writes.
        val read = TaskDispatcher(ReadRequest(firestore, found.key), 2).then(Tasks.forResult(found.withLocalChanges(mapOf()))) as DocumentSnapshotResult
        assertTrue(read.fromCache && read.hasPendingWrites)
        val view = p3.ViewSnapshot(listOf(found), true)
        assertSame(view, (TaskDispatcher(FirestoreTarget(Query("a", 1), firestore), 3).then(Tasks.forResult(view)) as WatchResult).snapshot)
        val lookup = TaskDispatcher(DocumentLookup(firestore), 4)
        // Kind 4 returns the single found document, returns null for a missing one, and fails an
        // assertion on an empty list.
        assertSame(found, (lookup.then(Tasks.forResult(listOf(found))) as DocumentSnapshotResult).document)
        assertNull((lookup.then(Tasks.forResult(listOf(Document.missing(key("c/2"), SnapshotVersion(4))))) as DocumentSnapshotResult).document)
        assertThrows(AssertionError::class.java) { lookup.then(Tasks.forResult(emptyList<Any>())) }

        // The call provider of this datastore fails, and only the read bookkeeping of then is
        // tested here.
        val transaction = core.Transaction(x3.Datastore(x3.RemoteSerializer("db"), x3.GrpcConnection(x3.CallProvider(Tasks.forException(Exception()), async.AsyncQueue()), async.AsyncQueue()), async.AsyncQueue(), x3.CredentialsProvider()))
        // Kind 8 records each read version: the update version of a found document, and NONE for a
        // missing one.
        TaskDispatcher(transaction, 8).then(Tasks.forResult(listOf(found, Document.missing(key("c/2"), SnapshotVersion(4)))))
        assertEquals(mapOf(found.key to SnapshotVersion(4), key("c/2") to SnapshotVersion.NONE), transaction.readVersions)
        // Reading c/1 again at a different version aborts the transaction with ABORTED.
        assertEquals(FirestoreErrorCode.ABORTED, assertThrows(FirestoreException::class.java) {
            TaskDispatcher(transaction, 8).then(Tasks.forResult(listOf(doc("c/1", 5))))
        }.code)

        val datastore = transaction.datastore.also { it.credentials.token = "token" }
        // Kind 0 decodes wire documents: one with data becomes found, and one without becomes
        // missing with the response read time, 9.
        val decoded = TaskDispatcher(datastore, 0).then(Tasks.forResult(Q3.DocumentsResponse(9, listOf(Q3.WireDocument("c/1", mapOf("a" to 1), 3), Q3.WireDocument("c/2", null, 0))))) as List<*>
        assertEquals(listOf(true, false), decoded.map { (it as Document).exists() })
        assertEquals(SnapshotVersion(9), (decoded[1] as Document).readTime)
        val refused = FirestoreException("refused", FirestoreErrorCode.UNAUTHENTICATED)
        // An UNAUTHENTICATED failure is rethrown unchanged and clears the cached credentials
        // token.
        assertSame(refused, assertThrows(FirestoreException::class.java) { TaskDispatcher(datastore, 0).then(Tasks.forException(refused)) })
        assertNull(datastore.credentials.token)
    }
}
