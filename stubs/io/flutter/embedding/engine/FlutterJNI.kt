// Stands in for the Flutter engine's native interface: the engine isn't run here, so it records the calls it gets.
package io.flutter.embedding.engine

class FlutterJNI {
    @JvmField
    @Volatile
    var defaultFontManagerPrefetched = false

    fun prefetchDefaultFontManager() {
        defaultFontManagerPrefetched = true
    }
}
