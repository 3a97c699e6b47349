package dualgl

import gl.GlRenderer

class DualGlProcessor {
    @JvmField
    val renderer = GlRenderer()

    @JvmField
    @Volatile
    var released = false
}
