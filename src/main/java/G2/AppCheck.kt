package G2

import I2.AppCheckInterop
import tokens.StoredToken

/** An App Check token, or the error of getting one. */
class TokenResult(@JvmField val token: String?, @JvmField val error: Exception?) {
    companion object {
        @JvmStatic
        fun fromToken(token: StoredToken?) = TokenResult(token?.token, null)
    }
}

/** Refreshes the token ahead of its expiry while anyone listens. */
class TokenRefresher {
    @JvmField
    @Volatile
    var autoRefresh = false

    fun onListenerCountChanged(count: Int) {
        // Any listener turns refreshing on, and a count of zero turns it off.
        autoRefresh = count > 0
    }
}

class DefaultAppCheck : AppCheckInterop {
    /**
     * Copy-on-write, so listeners can be added while other threads iterate.
     */
    @JvmField
    val tokenListeners = java.util.concurrent.CopyOnWriteArrayList<n3.AppCheckTokenListener>()

    @JvmField
    val appCheckListeners = java.util.concurrent.CopyOnWriteArrayList<Any>()

    @JvmField
    val tokenRefresher = TokenRefresher()

    /**
     * The token is valid while receivedAt + expiresIn is later than now. Received at 1,000 with
     * expiresIn 3,600,000, it lasts until 3,601,000 ms.
     */
    @JvmField
    @Volatile
    var cachedToken: StoredToken? = null

    /** A cached token that hasn't expired. */
    fun hasValidToken(): Boolean = cachedToken?.let { it.receivedAt + it.expiresIn > System.currentTimeMillis() } ?: false
}
