package app.encoder

/** An encoder whose input source may stop before the encoder itself does. */
open class VideoEncoder {
    /**
     * Set when the input ends; the encoder itself may still be running.
     */
    @JvmField
    var inputStopped = false
}
