package app.recorder

import app.dispatch4.MediaEncoder
import app.dispatch4.ObserverRegistry
import camera.DynamicRangeInfo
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
    @JvmField
    var encoderSession = EncoderSession(encoderFactory, sequentialExecutor, executor)

    @JvmField
    var encoderSettings: VideoSettings? = null

    @JvmField
    var persistentRecording = false

    /** The encoder of the configured session, or the error that stopped its set-up. */
    @JvmField
    var videoEncoder: Any? = null

    @JvmField
    var setupError: Throwable? = null

    fun isRecordingPersistent() = persistentRecording
}

class SetupVideoTask(@JvmField val recorder: Recorder)
