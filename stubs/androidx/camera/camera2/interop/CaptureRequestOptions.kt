// Stands in for CameraX's Camera2 interop CaptureRequestOptions, whose option values live in the bundle L.
package androidx.camera.camera2.interop

class CaptureRequestOptions(@JvmField val L: OptionsBundle)

/** Option values by option key; an option that isn't set gives the default asked for. */
class OptionsBundle(private val options: Map<Any?, Any?>) {
    fun e(option: Any?, valueIfMissing: Any?): Any? = if (option in options) options[option] else valueIfMissing
}
