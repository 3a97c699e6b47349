/*
 * Registers and unregisters an AudioRecord's recording-configuration callback, delivered on the
 * given executor; registering a null callback fails with IllegalArgumentException from
 * requireNotNull.
 */
package compat

import android.media.AudioManager
import android.media.AudioRecord
import java.util.concurrent.Executor

object AudioRecordCompat {
    @JvmStatic
    fun registerCallback(record: AudioRecord, executor: Executor, callback: AudioManager.AudioRecordingCallback?) =
        record.registerAudioRecordingCallback(executor, requireNotNull(callback))

    @JvmStatic
    fun unregisterCallback(record: AudioRecord, callback: AudioManager.AudioRecordingCallback) =
        record.unregisterAudioRecordingCallback(callback)
}
