// Stand-in for the GL renderer of dual outputs: it records which target it drew to which output instead of drawing.
package render

import gl.RenderTarget

class EntryRenderer {
    @JvmField
    val rendered = ArrayList<Pair<RenderTarget, Any?>>()

    /** Draws [target] into the output that is the key of [entry]. */
    fun renderEntry(target: RenderTarget, entry: Map.Entry<*, *>) {
        // Keeps only the entry's key and ignores its value. Each call appends, so a repeated call
        // is recorded twice.
        rendered.add(target to entry.key)
    }
}
