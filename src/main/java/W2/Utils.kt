/*
 * Wraps a factory in a lazy holder, and logs debug messages.
 */
package W2

object Utils {
    @JvmStatic
    fun lazyHolder(factory: () -> Any?): Lazy<Any?> = lazy(factory)

    @JvmStatic
    fun log(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }
}
