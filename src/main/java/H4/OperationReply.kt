/*
 * Replies through reply.b: a success sends channelReply with the value inserted at index 0, and an
 * error sends a code, message and details list.
 */
package H4

import E4.FlutterError
import android.util.Log
import bridge.CallResult
import flutter.ResultCollector
import q.L0_2

/** Replies once, when operation [tag] ends: [channelReply] holding its result, or the three-item error list. */
class OperationReply(private val channelReply: ArrayList<Any?>, private val reply: L0_2, @JvmField val tag: Int) : CallResult, ResultCollector {
    override fun succeed() = succeedWith(null)

    override fun success() = succeedWith(null)

    override fun succeedWith(value: Any?) {
        channelReply.add(0, value)
        reply.b(channelReply)
    }

    /**
     * Any other throwable sends its class name, its text, and its cause with the stack trace.
     */
    override fun error(error: Throwable) =
        reply.b(
            if (error is FlutterError) listOf(error.code, error.message, error.details)
            else listOf(error.javaClass.simpleName, error.toString(), "Cause: ${error.cause}, Stacktrace: ${Log.getStackTraceString(error)}")
        )
}
