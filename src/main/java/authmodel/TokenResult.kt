/*
 * Pairs a token string with a flag telling whether it was refreshed.
 */
package authmodel

class TokenResult(@JvmField val token: String, @JvmField val refreshed: Boolean)
