package M2

/** The auth component: it tells the signed-in user's id. */
interface AuthProvider {
    fun getUid(): String?
}

fun interface IdTokenListener {
    fun onIdTokenChanged()
}

/** Refreshes ID tokens ahead of expiry while any listener is registered. */
class ListenerCountTracker(@JvmField val app: Any?) {
    @JvmField
    @Volatile
    var refreshing = false

    fun onCountChanged(count: Int) {
        // Refreshing stays on exactly while at least one listener is registered.
        refreshing = count > 0
    }
}
