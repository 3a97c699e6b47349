package k2

import java.nio.ByteBuffer

/** A method channel named [name] on [messenger]; [accessibilityHandler] is the accessibility delegate of the accessibility channel, if set. */
class MethodChannel(private val messenger: q4.BinaryMessenger, private val name: String, private val codec: z4.JsonMethodCodec, @Suppress("UNUSED_PARAMETER") kind: Int) {
    @JvmField
    var accessibilityHandler: Any? = null

    /** Routes the channel's incoming calls to [handler]; null removes it. */
    fun setMethodCallHandler(handler: z4.MethodCallHandler?) {
        // A null handler unregisters this channel name on the messenger.
        messenger.setMessageHandler(name, handler?.let { h -> { message: ByteBuffer?, reply: (ByteBuffer?) -> Unit ->
            try {
                // A null message fails the !! and is answered by the error envelope below.
                h.j(codec.decodeMethodCall(message!!), object : l4.MethodResult {
                    override fun a(details: Any?, code: String, message: String?) = reply(codec.encodeErrorEnvelope(code, message, details))

                    // A not-implemented result is answered with a null reply.
                    override fun b() = reply(null)

                    override fun d(value: Any?) = reply(codec.encodeSuccessEnvelope(value))
                })
            } catch (e: RuntimeException) {
                // Only RuntimeExceptions are caught. They reply with code "error", the exception's
                // message, and no details.
                reply(codec.encodeErrorEnvelope("error", e.message, null))
            }
        } })
    }
}

/** Kind 15, the navigation channel's default handler, answers every call with a null success. */
class NavigationHandler(@Suppress("UNUSED_PARAMETER") kind: Int) : z4.MethodCallHandler {
    override fun j(call: q.L0_2, result: l4.MethodResult) = result.d(null)
}

/** Kind 2: the database a pipeline runs against. */
class PipelineDatabase(val databaseId: s3.DatabaseId, val kind: Int)
