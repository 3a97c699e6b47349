// Stands in for the Flutter engine's platform-view controller: setHardwareRendering(enabled) switches
// hardware rendering of platform views.
package io.flutter.plugin.platform

class PlatformViewsController {
    @JvmField
    @Volatile
    var hardwareRendering = true

    fun setHardwareRendering(enabled: Boolean) {
        hardwareRendering = enabled
    }
}
