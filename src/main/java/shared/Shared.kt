package shared

import app.dispatch4.ObserverRegistry
import app.futures.Completer
import encoder.VideoSpec
import g0.CompletionHandler
import gl.EncoderSession

interface SurfaceUpdateListener

class MediaSpecData(@JvmField val mimeType: String, @JvmField val videoSpec: VideoSpec)

object VideoRecorder {
    /** The current value of an observed state. */
    @JvmStatic
    fun valueOf(state: ObserverRegistry): Any? = state.current.value
}

/** Kind 0 keeps the completer of the session's ready future, kind 1 that of its surface future. */
class SessionResolver(private val session: EncoderSession, private val kind: Int) : CompletionHandler {
    override fun handleCompletion(completer: Completer): Any? {
        // Any kind other than 0 sets the surface completer.
        if (kind == 0) session.readyCompleter = completer else session.surfaceCompleter = completer
        return if (kind == 0) "ReadyCompleter" else "SurfaceCompleter"
    }
}
