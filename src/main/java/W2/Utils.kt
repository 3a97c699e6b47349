package W2

object Utils {
    @JvmStatic
    fun lazyHolder(factory: () -> Any?): Lazy<Any?> = lazy(factory)
}
