package processing

import app.futures.Completer
import futures.Resolver
import gl.GlThreadProcessor

class SurfaceProcessor : GlThreadProcessor(16)

/** Takes a JPEG snapshot of what the processor renders, with the given quality and rotation. */
class SnapshotTask(private val processor: SurfaceProcessor, private val quality: Int, private val rotation: Int) : Resolver {
    override fun initRenderer(completer: Completer): Any? {
        // Once the processor is released, the completer fails instead of receiving a snapshot, so
        // it settles either way.
        processor.executeSafely(
            { completer.set(processor.renderer.snapshot(quality, rotation)) },
            { completer.setException(IllegalStateException("The processor is released")) }
        )
        return "SnapshotTask"
    }
}
