package tokens

import android.util.Base64
import inject.LazyProvider
import org.json.JSONException
import org.json.JSONObject

/**
 * Times are in milliseconds: receivedAt is an epoch time and expiresIn a lifetime counted from it.
 */
class StoredToken(@JvmField val token: String, @JvmField val receivedAt: Long, @JvmField val expiresIn: Long) {
    /**
     * A time to live of "1.5s" gives expiresIn 1500; a value without the "s" suffix parses the
     * same.
     */
    companion object {
        /** The token of an exchange [response], received now. */
        @JvmStatic
        fun fromResponse(response: G2.TokenExchangeResponse) = StoredToken(response.token, System.currentTimeMillis(), (response.timeToLive.removeSuffix("s").toDouble() * 1000).toLong())

        /** Reads the JSON that a saved token is written as; bad JSON throws IllegalArgumentException. */
        @JvmStatic
        fun fromJson(json: String): StoredToken =
            try {
                val o = JSONObject(json)
                StoredToken(o.getString("token"), o.getLong("receivedAt"), o.getLong("expiresIn"))
            } catch (e: JSONException) {
                throw IllegalArgumentException(e)
            }

        /** Reads the issue and expiry times (in seconds) from a raw JWT; a malformed one throws IllegalArgumentException. */
        @JvmStatic
        fun fromRaw(rawToken: String): StoredToken =
            try {
                // The claims are the second dot-separated part, URL-safe Base64; a token without a
                // dot fails at index 1 and becomes the IllegalArgumentException below.
                val claims = JSONObject(String(Base64.decode(rawToken.split('.')[1], Base64.URL_SAFE)))
                val issuedAt = claims.getLong("iat") * 1000
                // The expiry is kept as a lifetime: iat 1000 and exp 4600 give receivedAt
                // 1,000,000 and expiresIn 3,600,000.
                StoredToken(rawToken, issuedAt, claims.getLong("exp") * 1000 - issuedAt)
            } catch (e: Exception) {
                throw IllegalArgumentException("Invalid App Check token", e)
            }
    }
}

class TokenLog(@JvmField val tag: String)

class TokenStorage(@JvmField val preferences: LazyProvider) {
    companion object {
        @JvmField
        val LOG = TokenLog("FirebaseAppCheck")
    }
}

class TokenManager(@JvmField val storage: TokenStorage) {
    @JvmField
    var cachedToken: StoredToken? = null
}
