// Stand-in for the OpenGL renderer, which needs a GL context that this machine doesn't give: it keeps the dynamic
// range it was initialised with, and refuses a second initialisation as the real one does.
package gl

import camera.DynamicRangeInfo

class GlRenderer {
    @JvmField
    var dynamicRange: DynamicRangeInfo? = null

    fun init(dynamicRange: DynamicRangeInfo) {
        check(this.dynamicRange == null) { "OpenGlRenderer is already initialized" }
        this.dynamicRange = dynamicRange
    }
}
