package app.dispatch4

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import app.dispatch3.ValueObserver
import app.futures.Completer
import app.observable.ObservedValue
import encoder.EncodeFailure
import encoder.EncoderListener
import java.util.concurrent.Executor

/** The client callback of an encoder. */
interface EncoderCallback : EncoderListener {
    fun onOutputConfig(config: OutputConfig)

    fun onEncodedData(data: EncodedData)
}

fun interface SurfaceListener {
    fun onSurface(surface: Surface)
}

/** One encoded output buffer. */
interface EncodedData

class OutputConfig(@JvmField val format: MediaFormat, @JvmField val value: Int)

/** A video encoder configuration; it is a time-lapse when frames are captured more slowly than encoded. */
class VideoConfig(@JvmField val captureFps: Int, @JvmField val frameRate: Int)

/**
 * A codec encoder. Its state codes are 1 configured, 2 started, 3 paused, 4 stopping, 5 pending start,
 * 6 pending start while paused, 7 pending release, 8 error and 9 released.
 */
class MediaEncoder(
    @JvmField val tag: String,
    @JvmField val config: Any,
    @JvmField val timeLapseRequested: Boolean,
    @JvmField var callback: EncoderCallback,
    @JvmField var callbackExecutor: Executor
) : app.encoder.VideoEncoder() {
    /**
     * A set, so each completer is held at most once.
     */
    @JvmField
    val pendingCompleters = HashSet<Completer>()

    /**
     * Starts at 1, configured.
     */
    @JvmField
    var state = 1

    /**
     * Guards state, callback and callbackExecutor when they are read together.
     */
    @JvmField
    val lock = Any()

    /** The codec; for a surface input, [input] is an encoder.SurfaceInput. */
    lateinit var codec: MediaCodec

    /** The format the codec encodes, kept to configure it again after a reset. */
    private lateinit var format: MediaFormat

    /**
     * True once start has run since the last configure, so the codec is never started twice.
     */
    private var codecRunning = false

    @JvmField
    var input: Any? = null

    @JvmField
    var stopOnRelease = false

    /** The codec was already stopped or flushed, so it needs no reset. */
    @JvmField
    var codecStopped = false

    fun setState(state: Int) {
        this.state = state
    }

    /** Configures [codec] to encode [format]. */
    fun configure(codec: MediaCodec, format: MediaFormat) {
        this.codec = codec
        this.format = format
        // The flag makes it an encoder; no surface or crypto is passed.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // A newly configured codec is stopped, so the next start starts it.
        codecRunning = false
    }

    /** Starts the codec unless it is running, then moves to the started state. */
    fun start() {
        if (!codecRunning) {
            codec.start()
            codecRunning = true
        }
        // The state becomes started even when the codec was already running, as after a pause.
        setState(2)
    }

    fun pause() = setState(3)

    /** Resets the codec and configures it again with the same format. */
    fun resetCodec() {
        // Reset leaves the codec unconfigured, so it has to be configured before it can start
        // again.
        codec.reset()
        configure(codec, format)
        // A freshly configured codec is no longer stopped or flushed.
        codecStopped = false
    }

    fun release() {
        // The codec can't be used after release; state 9 records that.
        codec.release()
        setState(9)
    }

    /**
     * Only a VideoConfig can be a time-lapse: captureFps 15 with frameRate 30 is one, 30 with 30
     * is not.
     */
    fun isTimeLapse(): Boolean = (config as? VideoConfig)?.let { it.captureFps < it.frameRate } ?: false

    /** Moves to the error state and reports the failure to the callback on its executor. */
    fun notifyError(code: Int, message: String?, cause: Throwable) {
        val listener: EncoderCallback
        val executor: Executor
        // Reads the callback and its executor under one lock, so a concurrent change can't pair
        // one with the other.
        synchronized(lock) {
            state = 8
            listener = callback
            executor = callbackExecutor
        }
        // Reported outside the lock on the callback's executor, so the callback never runs holding
        // the lock.
        executor.execute { listener.onFailure(EncodeFailure(message, cause)) }
    }
}

class CodecCallback(@JvmField val encoder: MediaEncoder) {
    @JvmField
    var codecReset = false
}

/** The observers of a value, each with the executor it is notified on. */
class ObserverRegistry(@JvmField var current: ObservedValue) {
    /**
     * One executor per observer; adding an observer again replaces its executor.
     */
    @JvmField
    val observers = HashMap<ValueObserver, Executor>()
}

fun interface ValueConverter {
    fun convert(value: Long?): Any?
}

/** Kind 27, the only one, stops feeding capture results to the holder in [argument]. */
class TaskRunnable(@JvmField val kind: Int, private val target: Any?, private val argument: Any?) : Runnable {
    /**
     * Throws ClassCastException if target or argument has another type.
     */
    override fun run() {
        (target as q.PipelineCameraControl).removeCaptureResultListener(argument as q.ResultHolder)
    }
}
