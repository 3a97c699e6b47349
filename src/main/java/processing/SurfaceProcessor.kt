package processing

import gl.GlRenderer

class SurfaceProcessor {
    @JvmField
    val renderer = GlRenderer()

    @JvmField
    @Volatile
    var released = false
}
