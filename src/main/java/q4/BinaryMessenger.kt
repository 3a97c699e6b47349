// Stands in for the Flutter engine's binary messenger: send(...) delivers a message in-process to its channel's handler.
package q4

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

typealias BinaryHandler = (message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) -> Unit

open class BinaryMessenger {
    /**
     * A concurrent map, so handlers can change while messages are being sent.
     */
    private val handlers = ConcurrentHashMap<String, BinaryHandler>()

    fun setMessageHandler(channel: String, handler: BinaryHandler?) {
        // A null handler removes the channel's handler.
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    // With no handler on [channel], [reply] gets null.
    fun send(channel: String, message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) {
        // The handler runs on the sending thread and decides when reply is called.
        handlers[channel]?.invoke(message, reply) ?: reply(null)
    }
}
