package gl

import android.view.Surface
import app.dispatch4.MediaEncoder
import camera.SurfaceRequest
import app.futures.Completer
import com.google.common.util.concurrent.ListenableFuture
import encoder.VideoSettings
import java.util.concurrent.Executor

/** Where a renderer draws to: the output surface and its size. */
class RenderTarget(@JvmField val surface: Surface?, @JvmField val width: Int, @JvmField val height: Int)

/**
 * A video encoder session. Its state codes are 1 not initialised, 2 initialising, 3 pending release, 4 ready and
 * 5 released.
 */
class EncoderSession(
    @JvmField val encoderFactory: (VideoSettings) -> MediaEncoder,
    @JvmField val sequentialExecutor: Executor,
    @JvmField val executor: Executor
) {
    /**
     * Kind 17 of CallbackHelper sets this to 5 when configuration fails.
     */
    @JvmField
    var state = 1

    @JvmField
    var surfaceRequest: SurfaceRequest? = null

    @JvmField
    var readyFuture: ListenableFuture<*>? = null

    @JvmField
    var surfaceFuture: ListenableFuture<*>? = null

    /**
     * A failed configuration completes it with null, so those waiting on readyFuture are released
     * rather than failed.
     */
    @JvmField
    var readyCompleter: Completer? = null

    @JvmField
    var surfaceCompleter: Completer? = null

    @JvmField
    var encoder: MediaEncoder? = null

    /**
     * Uses the identity hash in hex, so log lines can tell sessions apart.
     */
    override fun toString() = "VideoEncoderSession@${hashCode().toString(16)}"
}
