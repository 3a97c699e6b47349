package app.recorder

import app.dispatch3.Timebase
import app.dispatch4.MediaEncoder
import app.dispatch4.ObserverRegistry
import app.encoder.VideoEncoder
import camera.DynamicRangeInfo
import camera.SurfaceRequest
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import encoder.VideoSettings
import gl.EncoderSession
import java.util.concurrent.Executor

/**
 * The video recorder. [mediaSpecState] holds the media spec, and [videoCapabilities] the encoder profile of each
 * dynamic range the device encodes.
 */
class Recorder(
    @JvmField val encoderFactory: (VideoSettings) -> MediaEncoder,
    @JvmField val sequentialExecutor: Executor,
    @JvmField val executor: Executor,
    @JvmField val mediaSpecState: ObserverRegistry,
    @JvmField val videoCapabilities: Map<DynamicRangeInfo, Int>,
    @JvmField val tenBitEnabled: Boolean
) {
    /**
     * Starts with a session built from the recorder's own factory and executors.
     */
    @JvmField
    var encoderSession = EncoderSession(encoderFactory, sequentialExecutor, executor)

    @JvmField
    var encoderSettings: VideoSettings? = null

    /**
     * False unless set.
     */
    @JvmField
    var persistentRecording = false

    /** The encoder of the configured session, or the error that stopped its set-up. */
    @JvmField
    var videoEncoder: Any? = null

    /**
     * Null while no set-up has failed.
     */
    @JvmField
    var setupError: Throwable? = null

    fun isRecordingPersistent() = persistentRecording

    /** Completes once the current video encoder may be closed: when its session is ready, or at once without one. */
    fun safeToCloseVideoEncoder(): ListenableFuture<*> = encoderSession.readyFuture ?: Futures.immediateVoidFuture()

    companion object {
        @JvmStatic
        fun notifyEncoderSourceStopped(encoder: VideoEncoder) {
            // Only sets the flag; the encoder itself is not stopped here.
            encoder.inputStopped = true
        }
    }
}

/** One set-up of video for [surfaceRequest]; [retryCount] counts its retries, and [retryCanceled] stops the next. */
class SetupVideoTask(
    @JvmField val recorder: Recorder,
    @JvmField val surfaceRequest: SurfaceRequest? = null,
    @JvmField val timebase: Timebase = Timebase.UPTIME,
    @JvmField val retryCount: Int = 0
) {
    @JvmField
    var retryCanceled = false
}
