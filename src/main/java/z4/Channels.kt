package z4

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import q.L0_2

/** Handles a message of a message channel and answers it through reply.b(...). */
fun interface MessageHandler {
    fun h(message: Any?, reply: L0_2)
}

/** Handles a method call (b = method name, c_2 = arguments) and answers it through [result]. */
fun interface MethodCallHandler {
    fun j(call: L0_2, result: l4.MethodResult)
}

/** The JSON method codec: a call is {"method", "args"}, a success reply [result] and an error reply [code, message, details]. */
class JsonMethodCodec private constructor() {
    fun decodeMethodCall(message: ByteBuffer): L0_2 =
        try {
            // Decoding consumes the buffer: its position ends at the limit.
            val json = JSONObject(StandardCharsets.UTF_8.decode(message).toString())
            // A missing "args" and a JSON null both become null, since opt returns null for a
            // missing key.
            L0_2(json.getString("method"), json.opt("args").takeIf { it != JSONObject.NULL })
        } catch (e: JSONException) {
            // Malformed JSON and a missing "method" both end here, since getString throws
            // JSONException.
            throw IllegalArgumentException("Invalid JSON", e)
        }

    /**
     * The result is wrapped in a one-element array; a null result encodes as [null].
     */
    fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encode(JSONArray().put(JSONObject.wrap(result)))

    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer =
        encode(JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)))

    private fun encode(json: JSONArray): ByteBuffer = StandardCharsets.UTF_8.encode(json.toString())

    companion object {
        @JvmField
        val INSTANCE = JsonMethodCodec()
    }
}
