// Stands in for the Flutter engine's platform-view controller under the name the callers use: c(enabled) switches
// hardware rendering of platform views.
package io.flutter.plugin.platform

class i_2 {
    @JvmField
    @Volatile
    var hardwareRendering = true

    fun c(enabled: Boolean) {
        hardwareRendering = enabled
    }
}
