/*
 * Holds plugins by name per registry; reset empties them, while LISTENERS stays shared across
 * every registry.
 */
package flutter

interface ResultCollector {
    fun success()

    fun error(error: Throwable)
}

class PluginRegistry {
    @JvmField
    val plugins = HashMap<String, Any>()

    fun reset() {
        plugins.clear()
    }

    companion object {
        /** Listeners shared by every registry. */
        @JvmField
        val LISTENERS = ArrayList<Any>()
    }
}
