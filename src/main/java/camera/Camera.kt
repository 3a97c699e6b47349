package camera

import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.lifecycle.Observer
import app.futures.Completer
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import live.SourceUpdate

class ObserverSet<T> {
    /**
     * Holds no lock of its own, so callers must keep access to one thread or an outer lock.
     */
    @JvmField
    val observers = ArrayList<T>()

    /**
     * Duplicates are kept, and detach removes one occurrence.
     */
    fun attach(observer: T) {
        observers.add(observer)
    }

    fun detach(observer: T) {
        observers.remove(observer)
    }
}

/** A camera; once asked to close, [closed] completes when its [device] has closed. */
class Camera {
    @JvmField
    val device = app.camera.CameraImpl()

    private val states = ObserverSet<Observer>()

    /**
     * Volatile, so other threads see release mark it.
     */
    @JvmField
    @Volatile
    var closing = false

    /**
     * Completed by release after the device is closed.
     */
    @JvmField
    val closed = Completer()

    fun stateHolder(): ObserverSet<Observer> = states
}

class CameraUser(private val camera: Camera) {
    fun camera(): Camera = camera

    /** Closes the camera's device, which the stand-in does at once; the future completes once it is closed. */
    fun release(): ListenableFuture<*> {
        // Marked before the device closes, so closing is already true by the time closed
        // completes.
        camera.closing = true
        camera.device.close(false)
        camera.closed.set(null)
        return camera.closed.future
    }
}

interface StateListener

class StateSource {
    private val registry = ObserverSet<StateListener>()

    fun stateRegistry(): ObserverSet<StateListener> = registry
}

/** The open cameras, those still being released, and the completer of the future that ends when none is left. */
class UseCaseTracker {
    /**
     * The collections below are plain maps and sets. Read and change them while holding this lock.
     */
    @JvmField
    val lock = Any()

    /**
     * Iterates in insertion order.
     */
    @JvmField
    val cameras = LinkedHashMap<String, CameraUser>()

    @JvmField
    val users = HashSet<CameraUser>()

    @JvmField
    var releaseCompleter: Completer? = null

    @JvmField
    var releaseFuture: ListenableFuture<*>? = null
}

interface DataObserver {
    fun onNewData(value: Any?)

    fun onError(error: Exception)
}

class ValueResult(@JvmField val value: Any?)

class ImmediateObservable(@JvmField val state: ValueResult)

/** Kind 1, the only one, passes each value it observes to [update]. */
data class ObserverAdapter(private val update: SourceUpdate, @JvmField val kind: Int) : Observer {
    /**
     * Every value, null included, is passed on unchanged.
     */
    override fun onChanged(value: Any?) = update.onChanged(value)
}

class SurfaceHandle(@JvmField val terminationFuture: Future<*>) {
    /**
     * Guards closed and useCount.
     */
    @JvmField
    val lock = Any()

    @JvmField
    var closed = false

    @JvmField
    var useCount = 0

    fun logCounts(usedCount: Int, totalCount: Int, message: String) {
        // For example, message "closed", used 1 and total 2 logs "closed[total_surfaces=2,
        // used_surfaces=1](…)". The arguments come used-first, but the output shows total first.
        Log.d("DeferrableSurface", "$message[total_surfaces=$totalCount, used_surfaces=$usedCount]($this)")
    }

    companion object {
        /**
         * Shared by every handle in the process.
         */
        @JvmField
        val USED_COUNT = AtomicInteger()

        @JvmField
        val TOTAL_COUNT = AtomicInteger()
    }
}

/**
 * Equal when encoding and bit depth match, so it works as a key or in comparisons.
 */
data class DynamicRangeInfo(val encoding: Int, val bitDepth: Int)

/** A request for a surface of [resolution], [dynamicRange] and [expectedFrameRate]; [isServiced] tells whether it got one. */
class SurfaceRequest(@JvmField val resolution: Size, @JvmField val dynamicRange: DynamicRangeInfo, @JvmField val expectedFrameRate: Range<Int>) {
    /**
     * Null until provided; it is set at most once.
     */
    @JvmField
    var surface: Surface? = null

    /**
     * Atomic, so the callback runs at most once even if finish is called from two threads.
     */
    private val onDone = AtomicReference<Runnable?>()

    fun isServiced(): Boolean = surface != null

    fun provideSurface(surface: Surface) {
        // A second surface throws IllegalStateException and the first one stays.
        check(this.surface == null) { "The surface request was already serviced" }
        this.surface = surface
    }

    /** Provides [surface]; [onDone] runs on [executor] once the request is done with it. */
    fun provideSurface(surface: Surface, executor: Executor, onDone: () -> Unit) {
        provideSurface(surface)
        // Stored after the surface, so a rejected second surface leaves no callback. onDone runs
        // on executor, not on the thread calling finish.
        this.onDone.set(Runnable { executor.execute(onDone) })
    }

    /** The consumer is done with the surface: the callback given with it runs, once. */
    fun finish() {
        // Only the first call after a callback is given runs it. A call with no callback stored
        // does nothing.
        onDone.getAndSet(null)?.run()
    }
}

/** A finished capture. */
interface CaptureOutput

fun interface ResultListener {
    fun onSuccess(output: CaptureOutput)
}

/** Capture options by key; an option that isn't set gives the default asked for. */
class OptionBundle(private val options: Map<String, Any?>) {
    /**
     * Checks for the key rather than for null, so an option set to null returns null, not the
     * default.
     */
    fun retrieveOption(key: String, defaultValue: Any?): Any? = if (key in options) options[key] else defaultValue
}

class CaptureConfig(@JvmField val options: OptionBundle) {
    companion object {
        /**
         * The keys looked up through retrieveOption.
         */
        const val OPTION_JPEG_QUALITY = "camerax.core.captureConfig.jpegQuality"
        const val OPTION_ROTATION = "camerax.core.captureConfig.rotation"
    }
}

class CaptureCoordinator(@JvmField val host: Any?)

/** A capture stage; releasing it releases its surfaces. */
class CaptureStage(private val surfaces: List<Surface>) {
    fun release() {
        // Releases every surface in list order.
        surfaces.forEach { it.release() }
    }
}

/** Re-reads the camera state from [read]. */
class StateTracker(private val read: () -> Any?) {
    @JvmField
    var state: Any? = null

    fun refresh() {
        // Replaces state with whatever read returns, null included.
        state = read()
    }
}

class CameraController(@JvmField val tracker: StateTracker)

/** The session of a camera handle: 7 closing, 8 releasing; finishing closes it (9) and restarting opens it (1). */
class HandleSession(@JvmField var state: Int) {
    @JvmField
    var abortedCaptures = false

    /**
     * Moves to 9 from any state; the current state is not checked.
     */
    fun finish(abortCaptures: Boolean) {
        abortedCaptures = abortCaptures
        state = 9
    }

    fun restart(abortCaptures: Boolean) {
        abortedCaptures = abortCaptures
        state = 1
    }
}

class CameraHandle(@JvmField val session: HandleSession, private val active: Boolean) {
    fun isActive() = active
}

/** Captures waiting in [pending] until they are flushed to [sink]. */
class CaptureBuffer(private val sink: (List<Any?>) -> Unit) {
    /**
     * Hold this lock while reading or changing pending.
     */
    @JvmField
    val lock = Any()

    @JvmField
    val pending = ArrayList<Any?>()

    /**
     * Copies entries, so the list handed to sink is not affected by later changes to pending.
     */
    fun flush(entries: List<Any?>) = sink(ArrayList(entries))
}

/** A capture session that tells [listener] when a session has finished. */
class CaptureSession(private val listener: (CaptureSession) -> Unit) {
    /**
     * listener runs on the calling thread.
     */
    fun notifyFinished(session: CaptureSession) = listener(session)
}

/** Kind 6, the only one: one garbage collection with the settings, run as a transaction's body. */
class TaggedCallable(@JvmField val kind: Int, private val collector: local.GarbageCollector, private val settings: local.CollectionSettings) :
    y3.ValueSupplier {
    /**
     * Each get runs a new collection.
     */
    override fun get(): Any? = collector.collect(settings)
}
