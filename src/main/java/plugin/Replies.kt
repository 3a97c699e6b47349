/*
 * Sends platform-channel replies: paths and result values go out as success, and exceptions as
 * errors coded by their class's simple name, with no details.
 */
package plugin

import model.ResultValue

/** A pending reply to a platform-channel call. */
interface Reply {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}

object Replies {
    @JvmStatic
    fun sendPath(path: String, reply: Reply) = reply.success(path)

    @JvmStatic
    fun sendValue(value: ResultValue, reply: Reply) = reply.success(value.value)

    @JvmStatic
    fun sendError(reply: Reply, error: Exception) = reply.error(error.javaClass.simpleName, error.message, null)
}
