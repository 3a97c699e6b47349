package audio

import android.media.AudioManager
import android.media.AudioRecord
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** An audio source; its state codes are 1 configured, 2 started and 3 released. */
class AudioInput {
    /**
     * Only the codes 1 to 3 have a meaning here.
     */
    @JvmField
    var state = 1

    @JvmField
    var callbackExecutor: Executor? = null

    @JvmField
    var callback: Any? = null
}

class AudioStream(@JvmField val audioRecord: AudioRecord) {
    @JvmField
    val started = AtomicBoolean()

    @JvmField
    var released = false

    @JvmField
    var callback: Any? = null

    @JvmField
    var callbackExecutor: Executor? = null

    /**
     * Kept so the same instance can be unregistered later.
     */
    @JvmField
    var recordingCallback: RecordingCallback? = null

    /**
     * Call before using the stream. After release it throws IllegalStateException.
     */
    fun checkNotReleased() {
        check(!released) { "AudioStream has been released." }
    }
}

class AudioFeed(@JvmField val stream: AudioStream)

/** The recording-configuration callback that the AudioRecord of [stream] is registered with. */
class RecordingCallback(@JvmField val stream: AudioStream) : AudioManager.AudioRecordingCallback()
