package grpc

import marshalling.MessageMarshaller

enum class MethodType { UNARY }

class MethodDescriptor(
    @JvmField val type: MethodType,
    @JvmField val fullMethodName: String,
    @JvmField val sampledToLocalTracing: Boolean,
    @JvmField val requestMarshaller: MessageMarshaller,
    @JvmField val responseMarshaller: MessageMarshaller
) {
    class Builder {
        @JvmField var type: MethodType? = null
        @JvmField var fullMethodName: String? = null
        @JvmField var sampledToLocalTracing = false
        @JvmField var requestMarshaller: MessageMarshaller? = null
        @JvmField var responseMarshaller: MessageMarshaller? = null

        /**
         * Fails with NullPointerException unless the type, the name and both marshallers were set.
         * Sampling defaults to false.
         */
        fun build() = MethodDescriptor(type!!, fullMethodName!!, sampledToLocalTracing, requestMarshaller!!, responseMarshaller!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        @JvmStatic
        fun generateFullMethodName(service: String, method: String) = "$service/$method"
    }
}

interface CallListener {
    fun onMessage(message: Any?)

    /** The call ended; [error] is why, when it failed. */
    fun onClose(error: Exception?)
}

/** A unary call: the request is sent when the call is half-closed. */
class ClientCall(private val method: MethodDescriptor, private val server: (String, ByteArray) -> ByteArray) {
    private var listener: CallListener? = null
    private var request: Any? = null

    fun start(listener: CallListener) {
        this.listener = listener
    }

    fun sendMessage(message: Any?) {
        // A later message replaces an earlier one, so only the last is sent.
        request = message
    }

    fun halfClose() {
        // Calling halfClose before start throws IllegalStateException.
        val listener = checkNotNull(listener) { "Not started" }
        try {
            // The whole call runs on the calling thread and returns only after the server answers.
            val response = server(method.fullMethodName, method.requestMarshaller.stream(request))
            listener.onMessage(method.responseMarshaller.parse(response))
            listener.onClose(null)
        } catch (e: Exception) {
            // Exceptions from marshalling, the server, parsing, or the listener's own callbacks
            // all end here as onClose(e).
            listener.onClose(e)
        }
    }
}

/** A channel to a server, which takes the method name and request bytes and answers with the response bytes. */
class Channel(private val server: (String, ByteArray) -> ByteArray) {
    /**
     * Each call keeps its own request and listener. Only the server function is shared.
     */
    fun newCall(method: MethodDescriptor) = ClientCall(method, server)
}
