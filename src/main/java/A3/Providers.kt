package A3

/** A component that becomes available later. */
fun interface ProviderHolder {
    fun get(): Any?
}

fun interface ProviderListener {
    /**
     * Receives the holder once its component has become available.
     */
    fun onProviderReady(holder: ProviderHolder)
}
