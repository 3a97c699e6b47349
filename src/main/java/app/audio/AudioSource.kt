package app.audio

import audio.AudioStream

/**
 * Audio read from [stream]; its state codes are 1 configured, 2 started and 3 released. Audio is sent while it is
 * started and a trigger (its consumer becoming active) has come.
 */
class AudioSource(private val stream: AudioStream) {
    @JvmField
    var state = 1

    @JvmField
    var triggered = false

    fun setState(state: Int) {
        this.state = state
    }

    fun updateSendingAudio() {
        val send = state == 2 && triggered
        // getAndSet makes only a real change call startRecording or stop, so neither is called
        // twice in a row.
        if (stream.started.getAndSet(send) != send) if (send) stream.audioRecord.startRecording() else stream.audioRecord.stop()
    }

    /**
     * A trigger changes nothing by itself; triggered must already be set.
     */
    fun handleTrigger() = updateSendingAudio()
}
