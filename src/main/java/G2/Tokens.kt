package G2

/** The answer of a token exchange: the [token] and how long it lives, such as "3600s". */
class TokenExchangeResponse(@JvmField val token: String, @JvmField val timeToLive: String)
