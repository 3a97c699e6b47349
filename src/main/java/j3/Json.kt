package j3

import android.util.JsonWriter as AndroidJsonWriter
import h3.EncodingException
import java.io.Writer

/** Encodes one kind of object through the writer. */
fun interface ObjectEncoder {
    fun encode(value: Any, writer: JsonWriter)
}

/** The encoders of a JSON encoding: for objects by their class, for plain values, and for anything else. */
class JsonEncoderConfig(
    @JvmField val objectEncoders: Map<Class<*>, ObjectEncoder>,
    @JvmField val valueEncoders: Map<Class<*>, ObjectEncoder>,
    @JvmField val fallbackEncoder: ObjectEncoder?,
    @JvmField val ignoreNullValues: Boolean
)

class JsonWriter(
    out: Writer,
    private val objectEncoders: Map<Class<*>, ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, ObjectEncoder>,
    private val fallbackEncoder: ObjectEncoder?,
    private val ignoreNullValues: Boolean
) {
    @JvmField
    val writer = AndroidJsonWriter(out)

    /** Writes [value]: maps as objects, collections as arrays, plain values as they are, others through the encoders. */
    fun write(value: Any?): JsonWriter {
        // Strings, booleans and numbers are matched before the encoders, so encoders are never
        // consulted for them.
        when (value) {
            null -> writer.nullValue()
            is String -> writer.value(value)
            is Boolean -> writer.value(value)
            is Number -> writer.value(value)
            is Map<*, *> -> {
                writer.beginObject()
                for ((k, v) in value) {
                    // Null map values are skipped when ignoreNullValues is set. Nulls in
                    // collections and at the top level are still written.
                    if (v == null && ignoreNullValues) continue
                    // Keys are written with toString, so a null key becomes the name "null".
                    writer.name(k.toString())
                    write(v)
                }
                writer.endObject()
            }
            is Collection<*> -> {
                writer.beginArray()
                value.forEach { write(it) }
                writer.endArray()
            }
            else -> (objectEncoders[value.javaClass] ?: valueEncoders[value.javaClass] ?: fallbackEncoder
                ?: throw EncodingException("Couldn't find encoder for type ${value.javaClass.canonicalName}")).encode(value, this)
        }
        return this
    }

    /** Ends the writing; a value left open is an error. */
    fun finish() {
        writer.flush()
    }
}
