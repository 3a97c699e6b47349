/*
 * ChannelRouter is one class whose constructor-supplied kind decides what each of its interface
 * methods does, and that integer is the only state it keeps. One instance can supply an offscreen
 * camera surface, read transport contexts from a database or encode a session event, answer
 * platform-channel messages, build components from a container, or turn token responses into
 * completed tasks. Kind is read on every call, so each instance should be created for one
 * behaviour and used only through the method that kind applies to. Message kinds 2 to 12 compute a
 * result and answer on the calling thread. The remaining message kinds wrap reply in an
 * OperationReply and run a task on FlutterFirebasePlugin's cached thread pool, so the handler
 * returns before any answer exists.
 */
package app.dispatch2

import E4.FlutterError
import E4.LiveDataType
import E4.TypedLiveData
import H4.OperationReply
import J3.SessionEvent
import J3.SessionEventEncoder
import K4.GetOptions
import N2.ComponentKey
import camera.SurfaceRequest
import firestoreplugin.PigeonApp
import q.L0_2
import x.SurfaceProvider

import android.database.sqlite.SQLiteDatabase
import android.graphics.SurfaceTexture
import android.hardware.camera2.CaptureRequest
import android.util.Base64
import android.util.Log
import android.view.Surface

import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.resolutionselector.ResolutionSelector

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import com.google.firebase.sessions.FirebaseSessionsRegistrar

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

import java.util.ArrayList
import java.util.Arrays

/**
 * The value of kind picks the branch in apply, h, o and the first then, and unlisted values fall
 * into each method's else branch. Surface provision and the Task-based then ignore kind.
 */
class ChannelRouter(@JvmField val kind: Int) :
        N2.ComponentFactory, C1.DatabaseFunction, z4.MessageHandler, n.a_2, SuccessContinuation<Any?, Any?>, Continuation<Any?, Any?>, SurfaceProvider, s1.EventEncoder {

    /**
     * The source argument is not stored, so an instance built this way behaves exactly like
     * ChannelRouter(kind).
     */
    constructor(source: Any?, kind: Int) : this(kind)

    // Provides an offscreen surface that is released once the request is done with it.
    override fun a(surfaceRequest: SurfaceRequest) {
        val surfaceTexture = SurfaceTexture(0)
        // The buffers take the requested resolution, so a 1280x720 request gives 1280x720 buffers.
        surfaceTexture.setDefaultBufferSize(surfaceRequest.resolution.width, surfaceRequest.resolution.height)
        surfaceTexture.detachFromGLContext()
        val surface = Surface(surfaceTexture)
        // Releasing happens in the completion callback rather than right after provideSurface,
        // because the consumer may still be writing frames into the surface after this method
        // returns. The surface is released before the texture that backs it.
        surfaceRequest.provideSurface(surface, x.Assert.directExecutor()) {
            surface.release()
            surfaceTexture.release()
        }
    }

    /**
     * For kind 1 the input must be an SQLiteDatabase, for 13 any value, and for every other kind
     * a SessionEvent event; a wrong type fails with a ClassCastException.
     */
    override fun apply(o: Any?): Any? {
        when (kind) {
            1 -> {
                // DISTINCT plus the join means a context with many events is listed once, and a
                // context with no events is left out. The empty argument array matches the lack of
                // placeholders in the query.
                val rawQuery =
                        (o as SQLiteDatabase).rawQuery(
                                "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events" +
                                        " AS e WHERE e.context_id = t._id",
                                arrayOfNulls<String>(0))
                val backends = ArrayList<Any?>()
                try {
                    while (rawQuery.moveToNext()) {
                        val builder = v1.TransportContexts.builder()
                        builder.setBackendName(rawQuery.getString(1))
                        // Column 2 holds the stored integer priority, which
                        // PriorityMapping.valueOf turns back into a priority value.
                        builder.priority = F1.PriorityMapping.valueOf(rawQuery.getInt(2))
                        val b64Extras = rawQuery.getString(3)
                        // Extras are stored as Base64 text and decoded with flag 0. A NULL column
                        // gives null extras rather than an empty array, and malformed text makes
                        // decode throw.
                        builder.extras = if (b64Extras == null) null else Base64.decode(b64Extras, 0)
                        backends.add(builder.build())
                    }
                } finally {
                    // Closing in finally releases the cursor even when decoding or building a row
                    // throws partway through the results.
                    rawQuery.close()
                }
                // When no context has events the loop never runs and an empty list is returned.
                return backends
            }
            // Passes the value through unchanged.
            13 -> return o
            else -> {
                val event = o as SessionEvent
                val encoded = SessionEventEncoder.INSTANCE.encode(event)
                Log.d("FirebaseSessions", "Session Event Type: SESSION_START")
                // The encoder's string is returned as UTF-8 bytes, so non-ASCII characters take
                // more than one byte each.
                return encoded.toByteArray(Charsets.UTF_8)
            }
        }
    }

    /**
     * Each branch replies through reply.b exactly once with a list: either a one-item list holding
     * the result (null for void calls), or a three-item error list. A FlutterError supplies its own three
     * fields; any other Throwable becomes simple class name, toString, and cause plus stack trace.
     * Casts of the message arguments sit outside the try, so a malformed message throws instead of
     * replying.
     */
    @Suppress("UNCHECKED_CAST")
    override fun h(message: Any?, reply: L0_2) {
        // Kinds 2 to 12 answer before returning. Kinds 23 to 28 and every other value, including 0
        // and 1, take the asynchronous path through the thread pool.
        when (kind) {
            2 -> {
                val camera = (message as List<*>)[0] as Camera
                val wrapped: List<Any?> =
                        try {
                            // The single-item list is the success shape. On failure the catch
                            // builds the three-item error list instead.
                            listOf(camera.cameraInfo)
                        } catch (exception: Throwable) {
                            if (exception is FlutterError) {
                                listOf(exception.code, exception.message, exception.details)
                            } else {
                                listOf(
                                        exception.javaClass.simpleName,
                                        exception.toString(),
                                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                            }
                        }
                reply.b(wrapped)
            }
            3 -> {
                val cameraInfoArg = (message as List<*>)[0] as CameraInfo
                val wrapped: List<Any?> =
                        try {
                            // The camera state LiveData is wrapped with a CAMERA_STATE tag. Kind 4
                            // uses the same wrapper with ZOOM_STATE.
                            listOf(TypedLiveData(cameraInfoArg.cameraState, LiveDataType.CAMERA_STATE))
                        } catch (exception: Throwable) {
                            if (exception is FlutterError) {
                                listOf(exception.code, exception.message, exception.details)
                            } else {
                                listOf(
                                        exception.javaClass.simpleName,
                                        exception.toString(),
                                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                            }
                        }
                reply.b(wrapped)
            }
            4 -> {
                val cameraInfoArg = (message as List<*>)[0] as CameraInfo
                val wrapped: List<Any?> =
                        try {
                            listOf(TypedLiveData(cameraInfoArg.zoomState, LiveDataType.ZOOM_STATE))
                        } catch (exception: Throwable) {
                            if (exception is FlutterError) {
                                listOf(exception.code, exception.message, exception.details)
                            } else {
                                listOf(
                                        exception.javaClass.simpleName,
                                        exception.toString(),
                                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                            }
                        }
                reply.b(wrapped)
            }
            5 -> {
                val args = message as List<*>
                val optionsArg = args[0] as CaptureRequestOptions
                val keyArg = args[1] as CaptureRequest.Key<*>
                val wrapped: List<Any?> =
                        try {
                            // The Camera2 key is first turned into an option id, then looked up in
                            // the options config with a null default. An unset key therefore
                            // answers [null], the same shape as a void call.
                            val option = p.CaptureRequestOptionKeys.optionId(keyArg)
                            listOf(optionsArg.config.retrieveOption(option, null))
                        } catch (exception: Throwable) {
                            if (exception is FlutterError) {
                                listOf(exception.code, exception.message, exception.details)
                            } else {
                                listOf(
                                        exception.javaClass.simpleName,
                                        exception.toString(),
                                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                            }
                        }
                reply.b(wrapped)
            }
            6 -> {
                val imageProxyArg = (message as List<*>)[0] as ImageProxy
                val wrapped: List<Any?> =
                        try {
                            // The planes array is spread into a List, so the reply carries a list
                            // rather than a Java array.
                            listOf(Arrays.asList(*imageProxyArg.getPlanes()))
                        } catch (exception: Throwable) {
                            if (exception is FlutterError) {
                                listOf(exception.code, exception.message, exception.details)
                            } else {
                                listOf(
                                        exception.javaClass.simpleName,
                                        exception.toString(),
                                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                            }
                        }
                reply.b(wrapped)
            }
            7 -> {
                // Close is called inside the try, so a failure to close comes back as an error
                // list. Success answers [null].
                val closeableArg: AutoCloseable = (message as List<*>)[0] as ImageProxy
                val wrapped: List<Any?> =
                        try {
                            closeableArg.close()
                            listOf(null)
                        } catch (exception: Throwable) {
                            if (exception is FlutterError) {
                                listOf(exception.code, exception.message, exception.details)
                            } else {
                                listOf(
                                        exception.javaClass.simpleName,
                                        exception.toString(),
                                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                            }
                        }
                reply.b(wrapped)
            }
            8 -> {
                val args = message as List<*>
                // Both numbers must arrive as Long. An Integer argument fails the cast before the
                // try, so no reply is sent.
                val firstLongArg = args[0] as Long
                val secondLongArg = args[1] as Long
                val planesArg = args[2] as List<*>
                val wrapped: List<Any?> =
                        try {
                            // Whatever toNv21 returns becomes the single success element.
                            listOf(U3.YuvConverter.toNv21(firstLongArg, secondLongArg, planesArg))
                        } catch (exception: Throwable) {
                            if (exception is FlutterError) {
                                listOf(exception.code, exception.message, exception.details)
                            } else {
                                listOf(
                                        exception.javaClass.simpleName,
                                        exception.toString(),
                                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                            }
                        }
                reply.b(wrapped)
            }
            9 -> {
                val pointArg = (message as List<*>)[0] as MeteringPoint
                val wrapped: List<Any?> =
                        try {
                            // The Float size is widened to Double for the reply. For example,
                            // 0.15f becomes 0.15000000596046448.
                            listOf(pointArg.size.toDouble())
                        } catch (exception: Throwable) {
                            if (exception is FlutterError) {
                                listOf(exception.code, exception.message, exception.details)
                            } else {
                                listOf(
                                        exception.javaClass.simpleName,
                                        exception.toString(),
                                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                            }
                        }
                reply.b(wrapped)
            }
            10 -> {
                val args = message as List<*>
                val factoryArg = args[0] as MeteringPointFactory
                val xArg = args[1] as Double
                val yArg = args[2] as Double
                // Channel doubles are narrowed to Float for createPoint, and here the point size
                // is fixed at 0.15f. Kind 11 is the same call with a caller-supplied size.
                val x = xArg.toFloat()
                val y = yArg.toFloat()
                val wrapped: List<Any?> =
                        try {
                            listOf(factoryArg.createPoint(x, y, 0.15f))
                        } catch (exception: Throwable) {
                            if (exception is FlutterError) {
                                listOf(exception.code, exception.message, exception.details)
                            } else {
                                listOf(
                                        exception.javaClass.simpleName,
                                        exception.toString(),
                                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                            }
                        }
                reply.b(wrapped)
            }
            11 -> {
                val args = message as List<*>
                val factoryArg = args[0] as MeteringPointFactory
                val xArg = args[1] as Double
                val yArg = args[2] as Double
                val sizeArg = args[3] as Double
                val x = xArg.toFloat()
                val y = yArg.toFloat()
                val size = sizeArg.toFloat()
                val wrapped: List<Any?> =
                        try {
                            listOf(factoryArg.createPoint(x, y, size))
                        } catch (exception: Throwable) {
                            if (exception is FlutterError) {
                                listOf(exception.code, exception.message, exception.details)
                            } else {
                                listOf(
                                        exception.javaClass.simpleName,
                                        exception.toString(),
                                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                            }
                        }
                reply.b(wrapped)
            }
            12 -> {
                val selectorArg = (message as List<*>)[0] as ResolutionSelector
                val wrapped: List<Any?> =
                        try {
                            // A selector without a resolution strategy answers [null].
                            listOf(selectorArg.resolutionStrategy)
                        } catch (exception: Throwable) {
                            if (exception is FlutterError) {
                                listOf(exception.code, exception.message, exception.details)
                            } else {
                                listOf(
                                        exception.javaClass.simpleName,
                                        exception.toString(),
                                        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                            }
                        }
                reply.b(wrapped)
            }
            23 -> {
                // These branches cast the message to ArrayList rather than List, so a List of any
                // other class fails the cast before anything is scheduled.
                val channelReply = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val selectorArg = args[0] as PigeonApp
                val listArg = args[1] as List<Any?>
                // The collector gets the reply and an empty list, plus an integer that differs
                // from branch to branch (19 to 25). This method never answers on these paths.
                val resultCollector = OperationReply(channelReply, reply, 19)
                // The runnable runs on the shared cached pool, so h returns at once and the answer
                // arrives from a pool thread.
                FlutterFirebasePlugin.cachedThreadPool.execute(app.dispatch3.DispatchRunnable(selectorArg, listArg, resultCollector))
            }
            24 -> {
                val channelReply = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val selectorArg = args[0] as PigeonApp
                val identifierArg = args[1] as String
                val optionsArg = args[2] as GetOptions
                val resultCollector = OperationReply(channelReply, reply, 22)
                // The trailing integer passed to ReadTask differs between this branch and kind 26.
                FlutterFirebasePlugin.cachedThreadPool.execute(
                        A1.ReadTask(selectorArg, identifierArg, resultCollector, optionsArg, 6))
            }
            25 -> {
                val channelReply = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val selectorArg = args[0] as PigeonApp
                val payloadArg = args[1] as store.IndexRequest
                val resultCollector = OperationReply(channelReply, reply, 20)
                FlutterFirebasePlugin.cachedThreadPool.execute(app.dispatch3.DispatchRunnable(selectorArg, payloadArg, resultCollector, 11))
            }
            26 -> {
                val channelReply = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val selectorArg = args[0] as PigeonApp
                val listArg = args[1] as List<Any?>
                val mapArg = args[2] as Map<Any?, Any?>
                val resultCollector = OperationReply(channelReply, reply, 21)
                FlutterFirebasePlugin.cachedThreadPool.execute(
                        A1.ReadTask(selectorArg, listArg, mapArg, resultCollector, 5))
            }
            27 -> {
                val channelReply = ArrayList<Any?>()
                val selectorArg = (message as ArrayList<*>)[0] as PigeonApp
                val resultCollector = OperationReply(channelReply, reply, 23)
                FlutterFirebasePlugin.cachedThreadPool.execute(app.dispatch.TaskRunnable(26, selectorArg, resultCollector))
            }
            28 -> {
                val channelReply = ArrayList<Any?>()
                val selectorArg = (message as ArrayList<*>)[0] as PigeonApp
                val resultCollector = OperationReply(channelReply, reply, 24)
                FlutterFirebasePlugin.cachedThreadPool.execute(K4.PendingWritesTask(1, selectorArg, resultCollector))
            }
            else -> {
                val channelReply = ArrayList<Any?>()
                val selectorArg = (message as ArrayList<*>)[0] as PigeonApp
                val resultCollector = OperationReply(channelReply, reply, 25)
                FlutterFirebasePlugin.cachedThreadPool.execute(app.dispatch.TaskRunnable(27, selectorArg, resultCollector))
            }
        }
    }

    override fun o(container: N2.ComponentContainer): Any? {
        // Only 0, 16 and 20 are matched. Every other kind builds the settings object.
        when (kind) {
            0 -> return FirebaseInstallationsRegistrar.createInstallations(container)
            16 -> {
                // Collects every LibraryVersion component registered in the container as a set.
                val libraryVersions = container.setOf(ComponentKey.of(H3.LibraryVersion::class.java))
                // Lazily created shared registrar instance.
                var registrar = H3.StringResources.shared
                // The first read skips the lock once an instance exists. The second read inside
                // the lock makes sure only one instance is created when two threads get here
                // together.
                if (registrar == null) {
                    synchronized(H3.StringResources::class.java) {
                        registrar = H3.StringResources.shared
                        if (registrar == null) {
                            registrar = H3.StringResources()
                            H3.StringResources.shared = registrar
                        }
                    }
                }
                // The shared instance is handed to each LibraryVersions built, so all of them
                // share it.
                return H3.LibraryVersions(libraryVersions, registrar)
            }
            20 -> return FirebaseSessionsRegistrar.createSessions(container)
            else -> return FirebaseSessionsRegistrar.createSettings(container)
        }
    }

    override fun then(result: Any?): Task<Any?> {
        // A result that is not a TokenExchangeResponse fails this cast, and the continuation
        // throws instead of returning a task.
        val token = result as G2.TokenExchangeResponse
        return when (kind) {
            // The converted token comes back in an already completed Task, so the next step in the
            // chain can run without waiting.
            14 -> Tasks.forResult<Any?>(tokens.StoredToken.fromResponse(token))
            else -> Tasks.forResult<Any?>(tokens.StoredToken.fromResponse(token))
        }
    }

    override fun then(task: Task<Any?>): Any? {
        // On success the stored token becomes a TokenResult inside a completed Task.
        if (task.isSuccessful) {
            return Tasks.forResult(G2.TokenResult.fromToken(task.result as tokens.StoredToken))
        }
        val exception = task.exception!!
        val error =
                y2.FirebaseException(
                        if (exception.message != null) exception.message
                        else "Unknown error generating App Check token",
                        task.exception)
        // Failure still produces a successfully completed Task. It carries a TokenResult holding a
        // fixed token string plus the error, so callers must check the error in the result rather
        // than rely on the task failing.
        return Tasks.forResult(G2.TokenResult("eyJlcnJvciI6IlVOS05PV05fRVJST1IifQ==", error))
    }
}
