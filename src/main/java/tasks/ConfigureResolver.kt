package tasks

import app.futures.Completer
import camera.SurfaceRequest
import encoder.SurfaceInput
import encoder.VideoSettings
import g0.CompletionHandler
import gl.EncoderSession

/** Kind 7, the only one: creates the session's encoder and gives its input surface to the request; the session is ready once the request is done with it. */
class ConfigureResolver(
    private val session: EncoderSession,
    private val request: SurfaceRequest,
    private val settings: VideoSettings,
    @JvmField val kind: Int
) : CompletionHandler {
    override fun handleCompletion(completer: Completer): Any? {
        try {
            val encoder = session.encoderFactory(settings)
            // session.encoder is set before the surface step, so it stays set even if that step
            // throws.
            session.encoder = encoder
            (encoder.input as? SurfaceInput)?.let { request.provideSurface(it.surface, session.sequentialExecutor) { session.readyCompleter?.set(null) } }
            completer.set(encoder)
        } catch (e: Exception) {
            // A failure fails the future instead of being thrown.
            completer.setException(e)
        }
        return "ConfigureVideoEncoderSession"
    }
}
