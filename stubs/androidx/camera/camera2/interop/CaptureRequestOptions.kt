// Stands in for CameraX's Camera2 interop CaptureRequestOptions, whose option values live in its config bundle.
package androidx.camera.camera2.interop

class CaptureRequestOptions(@JvmField val config: OptionsBundle)

/** Option values by option key; an option that isn't set gives the default asked for. */
class OptionsBundle(private val options: Map<Any?, Any?>) {
    fun retrieveOption(option: Any?, valueIfMissing: Any?): Any? = if (option in options) options[option] else valueIfMissing
}
