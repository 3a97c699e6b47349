package G2

/** The answer of a token exchange: the [token] and how long it lives, such as "3600s". */
class a_2(@JvmField val token: String, @JvmField val timeToLive: String)

typealias b_2 = tokens.StoredToken

typealias c = TokenResult
