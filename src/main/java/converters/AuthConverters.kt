/*
 * Maps a token result to a reply holding only its token.
 */
package converters

import authmodel.TokenResult

object AuthConverters {
    @JvmStatic
    fun toTokenMessage(result: TokenResult): Map<String, Any?> = mapOf("token" to result.token)
}
