/*
 * Single-method callback that reports an error with a nullable message and a details map.
 */
package streams

fun interface StreamSink {
    fun error(message: String?, details: Map<String, Any?>)
}
