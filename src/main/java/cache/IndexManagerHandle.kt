package cache

/** The persistent-cache index manager of a client. */
class IndexManagerHandle(@JvmField val kind: Int, @JvmField val started: Boolean) {
    /**
     * Null until a client is set.
     */
    @JvmField
    var client: Any? = null
}
