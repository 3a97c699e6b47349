/*
 * Runs the factory once, on the first get, then returns that result.
 */
package inject

class LazyProvider(factory: () -> Any) {
    private val value by lazy(factory)

    fun get(): Any = value
}
