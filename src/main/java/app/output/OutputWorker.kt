package app.output

import android.view.Surface

/** Feeds [surface], which is released once the worker is closed. */
class OutputWorker(private val surface: Surface) {
    @JvmField
    var closed = false

    /**
     * Until the worker is closed, update leaves the surface alone.
     */
    fun update() {
        if (closed) surface.release()
    }
}
