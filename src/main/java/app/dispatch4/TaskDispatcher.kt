/*
 * Runs many unrelated callbacks through one class: the integer kind chosen at construction picks,
 * inside each interface method, which branch runs and what type target is cast to. The image
 * listener feeds a ZSL ring buffer or an image counter; map converts or filters documents;
 * onProviderReady wires App Check or auth token listeners; get reads flash availability or runs an
 * index backfill; handleCompletion drives camera capture and shutdown futures; then turns
 * Firestore tasks into results. postRequest ignores kind. The class holds only target and kind,
 * and any shared state lives in the targets, whose locks it takes, so each kind must be paired
 * with a target of the matching type or the cast fails.
 */
package app.dispatch4

import camera.CameraUser as CameraHandle
import D.CaptureSubmitter
import D.ImageListener
import D.ImageProxy
import D.TransportResponse

import W2.Utils

import android.hardware.camera2.CameraCharacteristics
import android.util.Log

import androidx.credentials.playservices.HiddenActivity

import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.auth.FirebaseAuth

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import m3.DocumentLookup
import m3.DocumentSnapshotResult
import m3.FirestoreErrorCode
import m3.FirestoreException
import m3.FirestoreTarget
import m3.QueryFilter
import m3.ReadRequest
import m3.WatchResult

import q.ChannelReply
import q.PreCapture
import q.ResultHolder
import q.ZslControl

import s3.Document
import s3.IndexOffset
import s3.SnapshotVersion

import x.CommonUtils

/** Runs one of several callbacks on [target]; [kind] selects which one. */
class TaskDispatcher(@JvmField val target: Any?, @JvmField val kind: Int) : n.Mapper, Continuation<Any?, Any?>,
    A3.ProviderListener, g0.CompletionHandler, H.FutureFunction, ImageListener, y3.ValueSupplier,
    y3.CompletionListener, OnSuccessListener<Any?> {

    /**
     * The pipeline argument is not stored; only the submitter is kept, with kind 12, which makes
     * handleCompletion submit a still capture.
     */
    constructor(capturePipeline: q.CapturePipeline, submitter: CaptureSubmitter) : this(submitter, 12)

    /**
     * Kind 16 goes to the ZSL branch; every other kind treats target as an image counter.
     */
    override fun onImageReceived(imageProxy: ImageProxy) {
        when (kind) {
            16 -> {
                val zslControl = target as ZslControl
                try {
                    // An IllegalStateException from acquiring the image is caught and logged, so
                    // the frame is dropped and nothing reaches the caller; a null image means none
                    // was ready and nothing is enqueued.
                    val image = imageProxy.acquireLatestImage()
                    if (image != null) {
                        zslControl.imageRingBuffer.enqueue(image)
                    }
                } catch (e: IllegalStateException) {
                    Utils.log(
                        "ZslControlImpl",
                        "Failed to acquire latest image IllegalStateException = " + e.message
                    )
                }
            }
            else -> {
                val imageCounter = target as x.ImageCounter
                // The count changes under the counter's lock so other holders of that lock see a
                // consistent value, while onImageAvailable runs after the lock is released.
                synchronized(imageCounter.lock) {
                    imageCounter.imageCount++
                }
                imageCounter.onImageAvailable(imageProxy)
            }
        }
    }

    /**
     * Kind 0 converts a Long, kind 19 applies a document filter, and any other kind applies a
     * query filter.
     */
    override fun map(value: Any?): Any? {
        when (kind) {
            0 -> {
                return (target as ValueConverter).convert(value as Long?)
            }
            19 -> {
                return (target as p3.DocumentFilter).matches(value as Document)
            }
            else -> {
                val queryFilter = target as QueryFilter
                val doc = value as Document
                // The single document is wrapped in a one-item list; it matches when
                // filterDocuments keeps it, so the result is a Boolean.
                return !queryFilter.filterDocuments(d2.ListUtils.listOf(doc)).isEmpty()
            }
        }
    }

    /** Posts [request] as gzipped JSON and turns the server's answer into a [TransportResponse]. */
    @Throws(IOException::class)
    fun postRequest(request: k2.TransportRequest): TransportResponse {
        // Only target is used here, cast to the transport backend, whatever kind holds.
        val backend = target as t1.TransportBackend
        val url = request.url as URL
        val tag = b2.Logging.tagFor("CctTransportBackend")
        // Level 4 is Log.INFO, so the URL is logged only when that tag allows info output.
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        // Connecting may take at most 30000 ms (30 s), while the read timeout comes from the
        // backend.
        connection.setConnectTimeout(30000)
        connection.setReadTimeout(backend.readTimeout)
        connection.setDoOutput(true)
        // Redirects are not followed automatically, so 301, 302 and 307 reach the status check
        // below and are returned with their target address.
        connection.setInstanceFollowRedirects(false)
        connection.setRequestMethod("POST")
        connection.setRequestProperty("User-Agent", "datatransport/3.3.0 android/")
        // The gzip content encoding matches the GZIPOutputStream the body is written through;
        // Accept-Encoding lets the server compress its reply, which is unpacked further down.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is sent only when the request carries a key.
        val apiKey = request.apiKey as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The nested use blocks close the gzip stream first, writing its trailer, then the
            // connection stream, so the whole body is sent before the status is read.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val encoderHolder = backend.encoderHolder
                    val payload = request.payload as u1.LogRequest
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val config = encoderHolder.encoder as j3.JsonEncoderConfig
                    val jsonWriter = j3.JsonWriter(
                        writer,
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNullValues
                    )
                    jsonWriter.write(payload)
                    jsonWriter.finish()
                    // The flush moves buffered JSON text into the gzip stream before the blocks
                    // close it.
                    jsonWriter.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            b2.Logging.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return TransportResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            b2.Logging.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return TransportResponse(500, null, 0L)
        } catch (e: h3.EncodingException) {
            b2.Logging.error(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return TransportResponse(400, null, 0L)
        } catch (e: IOException) {
            b2.Logging.error(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return TransportResponse(400, null, 0L)
        }
        // Reading the status waits for the server's response headers.
        val responseCode = connection.responseCode
        val statusTag = b2.Logging.tagFor("CctTransportBackend")
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        b2.Logging.debug(connection.getHeaderField("Content-Type"), "CctTransportBackend", "Content-Type: %s")
        b2.Logging.debug(
            connection.getHeaderField("Content-Encoding"),
            "CctTransportBackend",
            "Content-Encoding: %s"
        )
        // Any other non-redirect status other than 200, for example 503, is returned at once with
        // no body parsed and a wait of 0.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return TransportResponse(responseCode, null, 0L)
            }
            // For a 200 the body is unpacked when the server marked it gzip, and the parsed
            // nextRequestWaitMillis becomes the third field of the response.
            return connection.inputStream.use { inputStream ->
                val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                stream.use {
                    val nextRequestWaitMillis =
                        u1.ResponseParser.parse(BufferedReader(InputStreamReader(stream))).nextRequestWaitMillis
                    TransportResponse(responseCode, null, nextRequestWaitMillis)
                }
            }
        }
        // Redirects carry the new address in the Location header.
        return TransportResponse(responseCode, URL(connection.getHeaderField("Location")), 0L)
    }

    /**
     * Kind 5 wires the App Check provider; any other kind wires the auth provider.
     */
    override fun onProviderReady(holder: A3.ProviderHolder) {
        when (kind) {
            5 -> {
                val credentialsProvider = target as n3.AppCheckCredentialsProvider
                // Locking the provider makes storing the new App Check instance and registering
                // its listener one step for other code that locks the same provider.
                synchronized(credentialsProvider) {
                    val appCheckInterop = holder.get() as I2.AppCheckInterop?
                    credentialsProvider.appCheck = appCheckInterop
                    if (appCheckInterop != null) {
                        val tokenListener = credentialsProvider.tokenListener
                        val appCheck = appCheckInterop as G2.DefaultAppCheck
                        val tokenListeners = appCheck.tokenListeners
                        tokenListeners.add(tokenListener)
                        val tokenRefresher = appCheck.tokenRefresher
                        val size = tokenListeners.size
                        // The refresher is told the total of both listener lists, for example 2
                        // App Check listeners plus 1 token listener gives 3.
                        tokenRefresher.onListenerCountChanged(appCheck.appCheckListeners.size + size)
                        // When a valid token is already cached, the new listener receives it at
                        // once instead of waiting for the next refresh.
                        if (appCheck.hasValidToken()) {
                            tokenListener.onTokenChanged(G2.TokenResult.fromToken(appCheck.cachedToken))
                        }
                    }
                }
            }
            else -> {
                val credentialsProvider = target as n3.AuthCredentialsProvider
                synchronized(credentialsProvider) {
                    // The provider is stored first, then updateUser runs, and only then is the id
                    // token listener added.
                    credentialsProvider.authProvider = holder.get() as M2.AuthProvider?
                    credentialsProvider.updateUser()
                    val authProvider = credentialsProvider.authProvider
                    val idTokenListener = credentialsProvider.idTokenListener
                    val auth = authProvider as FirebaseAuth
                    val listeners = auth.idTokenListeners
                    listeners.add(idTokenListener)
                    // The count tracker is created lazily under the auth object's lock, so
                    // concurrent registrations create it once; the app must be non-null.
                    val countTracker = synchronized(auth) {
                        if (auth.idTokenListenerCountTracker == null) {
                            val app = auth.app
                            Preconditions.checkNotNull(app)
                            auth.idTokenListenerCountTracker = M2.ListenerCountTracker(app)
                        }
                        auth.idTokenListenerCountTracker
                    }
                    // After the listener is added, the tracker learns the new listener count.
                    countTracker.onCountChanged(listeners.size)
                }
            }
        }
    }

    /**
     * Kind 9 reports whether the camera has a flash; any other kind runs one index backfill pass.
     */
    override fun get(): Any? {
        when (kind) {
            9 -> {
                val key: CameraCharacteristics.Key<Boolean> =
                    CameraCharacteristics.FLASH_INFO_AVAILABLE
                return (target as r.CharacteristicsCompat).get(key)
            }
            else -> {
                // Backfills index entries collection by collection until the document budget is used up.
                val backfiller = target as r3.IndexBackfiller
                val scheduler = backfiller.scheduler
                val indexManager = scheduler.localStore.indexManager
                // The processed set ends the run when nextCollectionGroup returns a collection
                // already handled, so each collection is visited at most once per call.
                val processed = HashSet<String>()
                // The budget shrinks as documents are indexed, while limit keeps the start value:
                // with a budget of 50, collections changing 30 and then 20 documents leave 0, and
                // the call returns 50.
                var remaining = backfiller.maxDocumentsPerRun
                val limit = remaining
                while (remaining > 0) {
                    val collection = indexManager.nextCollectionGroup()
                    if (collection == null || processed.contains(collection)) {
                        break
                    }
                    logging.Logger.log(1, "IndexBackfiller", "Processing collection: %s", collection)
                    val currentIndexManager = scheduler.localStore.indexManager
                    val documentsView = backfiller.localStoreProvider.localStore.documentsView
                    // Reading starts from the collection's stored offset, so documents indexed in
                    // earlier runs are skipped.
                    val offset = currentIndexManager.getMinOffset(collection)
                    val documents =
                        (documentsView.first as r3.DocumentCache).getDocuments(collection, offset, remaining)
                    // Overlays are fetched only with budget left after documents: with 50
                    // remaining and 45 documents, at most 5 overlays are read; if documents fill
                    // the budget, an empty map is used.
                    val overlays = if (remaining - documents.size > 0) {
                        (documentsView.third as r3.OverlayCache).getOverlays(
                            offset.largestBatchId,
                            remaining - documents.size,
                            collection
                        )
                    } else {
                        HashMap<Any?, Any?>()
                    }
                    var largestBatchId = -1
                    for (overlay in overlays.values as Collection<t3.Overlay>) {
                        // An overlay whose key is not yet loaded adds a document: a patch needs
                        // its base from the cache, while other mutations start from a placeholder.
                        if (!documents.containsKey(overlay.mutation.key)) {
                            val mutation = overlay.mutation
                            val key = mutation.key
                            documents.put(
                                key,
                                if (mutation is t3.PatchMutation) {
                                    (documentsView.first as r3.DocumentCache).getDocument(key)
                                } else {
                                    Document.placeholder(key)
                                }
                            )
                        }
                        // The largest batch id covers every overlay and stays -1 when there are
                        // none.
                        largestBatchId = Math.max(largestBatchId, overlay.batchId)
                    }
                    documentsView.populateMissing(overlays, documents.keys)
                    val result = r3.BatchResult.of(
                        largestBatchId,
                        documentsView.computeDocuments(documents, overlays, Collections.EMPTY_SET)
                    )
                    val changedDocuments = result.documents
                    currentIndexManager.updateIndexEntries(changedDocuments)
                    val iterator = changedDocuments.iterator()
                    // The offset starts at the stored one and moves only to larger document
                    // offsets, so it never goes backward.
                    var newestOffset = offset
                    while (iterator.hasNext()) {
                        val candidate =
                            IndexOffset.fromDocument((iterator.next() as Map.Entry<*, *>).value as Document)
                        if (candidate.compareWith(newestOffset) > 0) {
                            newestOffset = candidate
                        }
                    }
                    // Taking the max keeps the previous batch id when no overlay was seen, for
                    // example -1 against a stored 7 keeps 7.
                    val updatedOffset = IndexOffset(
                        newestOffset.readTime,
                        newestOffset.documentKey,
                        Math.max(result.batchId, offset.largestBatchId)
                    )
                    logging.Logger.log(1, "IndexBackfiller", "Updating offset: %s", updatedOffset)
                    currentIndexManager.updateCollectionOffset(collection, updatedOffset)
                    // A collection that yields no changed documents leaves the budget unchanged,
                    // and the loop moves to the next collection.
                    remaining -= changedDocuments.size()
                    processed.add(collection)
                }
                return limit - remaining
            }
        }
    }

    /**
     * Each branch starts its work with the completer and returns a label string for the resulting
     * future.
     */
    override fun handleCompletion(completer: app.futures.Completer): Any {
        when (kind) {
            10 -> {
                val preCapture = target as PreCapture
                // The pre-capture is triggered with the completer before the state records that it
                // was triggered.
                preCapture.captureSession.aeController.triggerPreCapture(completer)
                preCapture.state.preCaptureTriggered = true
                return "AePreCapture"
            }

            11 -> {
                (target as q.PostCapture).cameraControl.flashControl.reset()
                // After the flash reset, the completer is finished at once with null.
                completer.set(null)
                return "invokePostCaptureFuture"
            }

            12 -> {
                (target as CaptureSubmitter).submit(q.CaptureCallback(0, completer))
                return "submitStillCapture"
            }

            14 -> {
                (target as ResultHolder).completer = completer
                return "waitFor3AResult"
            }

            15 -> {
                val componentHolder = target as app.presence.CameraPresenceSource
                (componentHolder.executor as Executor).execute(ActionRunnable(28, componentHolder, completer))
                return "FetchData for CameraAvailability"
            }

            22 -> {
                val listener = target as q.RequestCompleteListener
                listener.completer = completer
                return "RequestCompleteListener[$listener]"
            }

            else -> {
                // Any other kind shuts down the camera instance and finishes the completer after
                // all cameras are released.
                val cameraX = target as x.CameraXInstance
                cameraX.lifecycleTracker.shutdown()
                val repository = cameraX.cameraRepository
                val lock = repository.lock
                val releaseFuture: ListenableFuture<*>
                synchronized(lock) {
                    // With no cameras left, an existing release future is reused, or an already
                    // finished empty future is used.
                    if (repository.cameras.isEmpty()) {
                        releaseFuture = repository.releaseFuture ?: H.ImmediateFuture.EMPTY
                    } else {
                        // The release future is created once and stored, so repeated shutdown
                        // calls wait on the same future.
                        var deinitFuture = repository.releaseFuture
                        if (deinitFuture == null) {
                            deinitFuture = Q3.CallbackFutures.futureOf(B1.FutureResolver(repository, 5))
                            repository.releaseFuture = deinitFuture
                        }
                        // Cameras are copied to the users set before release, each release
                        // completion runs its listener directly on the completing thread, and the
                        // map is cleared inside the lock so later calls see no cameras.
                        repository.users.addAll(repository.cameras.values)
                        for (camera in repository.cameras.values as Collection<CameraHandle>) {
                            camera.release().addListener(
                                app.dispatch.TaskRunnable(10, repository, camera),
                                CommonUtils.directExecutor()
                            )
                        }
                        repository.cameras.clear()
                        releaseFuture = deinitFuture
                    }
                }
                // Once release finishes, the completer is completed on the instance's executor.
                releaseFuture.addListener(r3.CompletionRunnable(3, cameraX, completer), cameraX.executor)
                return "CameraX shutdownInternal"
            }
        }
    }

    /**
     * The task result is passed unchanged to the stored callback.
     */
    override fun onSuccess(o: Any?) {
        val callback = target as w0.ResultCallback
        HiddenActivity.TAG
        callback.invoke(o)
    }

    /**
     * Only Boolean TRUE waits for a capture result; false or null returns an already finished
     * empty future.
     */
    override fun apply(any: Any?): ListenableFuture<*> {
        val pipeline = target as q.CapturePipeline
        val enabled = any as Boolean?
        if (java.lang.Boolean.TRUE == enabled) {
            val timeoutNanos = pipeline.timeoutNanos
            val scheduler = pipeline.scheduler
            val cameraControl = pipeline.cameraControl
            val resultCondition = Y5.ResultCondition(15)
            // The timeout is converted from nanoseconds, for example 1000000000 ns becomes 1000
            // ms.
            val timeoutMillis = TimeUnit.NANOSECONDS.toMillis(timeoutNanos)
            val resultHolder = ResultHolder(resultCondition)
            cameraControl.addCaptureResultListener(resultHolder)
            val removeListener = TaskRunnable(27, cameraControl, resultHolder)
            val executor = cameraControl.executor
            val resultFuture = resultHolder.future
            // When the result future finishes, the result listener is removed on the camera
            // control's executor, so it does not stay registered.
            resultFuture.delegate.addListener(removeListener, executor)
            // The returned future combines the timeout, the result future and the scheduler.
            return Q3.CallbackFutures.futureOf(B1.DelayedResolver(3, timeoutMillis, resultFuture, scheduler))
        }
        return H.ImmediateFuture.EMPTY
    }

    override fun then(task: Task<Any?>): Any? {
        when (kind) {
            2 -> {
                val readRequest = target as ReadRequest
                // A null document counts as having no pending changes.
                val result = task.result as Document?
                val hasPendingChanges = result != null && result.hasPendingChanges()
                return DocumentSnapshotResult(readRequest.firestore, readRequest.key, result, true, hasPendingChanges)
            }
            3 -> {
                val firestoreTarget = target as FirestoreTarget
                val firestore = firestoreTarget.firestore
                return WatchResult(
                    FirestoreTarget(firestoreTarget.query, firestore),
                    task.result as p3.ViewSnapshot?,
                    firestore
                )
            }
            4 -> {
                val firestore = (target as DocumentLookup).firestore
                // A failed lookup rethrows its own exception instead of building a snapshot.
                if (!task.isSuccessful) {
                    throw task.exception!!
                }
                val result = task.result as List<*>
                // The lookup must return exactly one document.
                if (result.size != 1) {
                    CommonUtils.fail("Mismatch in docs returned from document lookup.")
                    throw NullPointerException()
                }
                val document = result[0] as Document
                val snapshot: DocumentSnapshotResult
                // An existing document gives a snapshot holding it; a missing one gives a snapshot
                // with a null document.
                if (document.exists()) {
                    snapshot = DocumentSnapshotResult(firestore, document.key, document, false, false)
                } else {
                    if (!document.isMissing()) {
                        CommonUtils.fail(
                            "BatchGetDocumentsRequest returned unexpected document type: "
                                    + Document::class.java.canonicalName
                        )
                        throw NullPointerException()
                    }
                    snapshot = DocumentSnapshotResult(firestore, document.key, null, false, false)
                }
                return snapshot
            }
            // Successful reads record each document's version in the transaction; a failed task is
            // returned as it is.
            8 -> {
                val transaction = target as core.Transaction
                if (task.isSuccessful) {
                    for (document in task.result as List<Document>) {
                        val readVersions = transaction.readVersions
                        val exists = document.exists()
                        val key = document.key
                        val version: SnapshotVersion
                        if (exists) {
                            version = document.version
                        } else {
                            if (!document.isMissing()) {
                                CommonUtils.fail("Unexpected document type in transaction: $document")
                                throw NullPointerException()
                            }
                            // Missing documents are recorded with SnapshotVersion.NONE.
                            version = SnapshotVersion.NONE
                        }
                        // A key read before must show the same version, or the transaction aborts;
                        // an equal version keeps the first recorded entry.
                        if (readVersions.containsKey(key)) {
                            if (!(readVersions.get(key) as SnapshotVersion).equals(document.version)) {
                                throw FirestoreException(
                                    "Document version changed between two reads.", FirestoreErrorCode.ABORTED
                                )
                            }
                            continue
                        }
                        readVersions.put(key, version)
                    }
                }
                return task
            }
            else -> {
                // Any other kind decodes a datastore read response into documents.
                val datastore = target as x3.Datastore
                val serializer = datastore.serializer
                if (!task.isSuccessful) {
                    // An UNAUTHENTICATED failure invalidates the token before the exception is
                    // rethrown.
                    if (task.exception is FirestoreException
                        && (task.exception as FirestoreException).code == FirestoreErrorCode.UNAUTHENTICATED
                    ) {
                        datastore.credentials.invalidateToken()
                    }
                    throw task.exception!!
                }
                val response = task.result as Q3.DocumentsResponse
                // The read time is decoded once and applied to every document in the response.
                val readTime = ChannelReply.decodeVersion(response.getReadTime())
                val count = response.getDocumentsCount()
                // The list is sized to the document count and keeps the response order.
                val list = ArrayList<Any?>(count)
                for (i in 0 until count) {
                    list.add(ChannelReply.decodeDocument(response.getDocuments(i), readTime))
                }
                return list
            }
        }
    }
}
