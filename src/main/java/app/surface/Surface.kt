package app.surface

import app.camera.ValueHolder

class NodeState {
    @JvmField
    var closed = false

    /**
     * Marks the node to be redrawn.
     */
    @JvmField
    var dirty = false
}

/** A node of the surface tree; a dirty one is redrawn. */
class SurfaceNode {
    @JvmField
    val state = NodeState()
}

/** Points at a node through [holder], which may be empty. */
class SurfaceLink(@JvmField val holder: ValueHolder)
