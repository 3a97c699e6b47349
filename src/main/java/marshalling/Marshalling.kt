package marshalling

import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** Turns messages of the default instance's type into bytes and back. */
class MessageMarshaller(private val defaultInstance: Any) {
    fun stream(message: Any?): ByteArray =
        ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(message) } }.toByteArray()

    /**
     * A value of any other class throws ClassCastException. Generic type arguments are not
     * checked.
     */
    fun parse(bytes: ByteArray): Any = defaultInstance.javaClass.cast(ObjectInputStream(bytes.inputStream()).use { it.readObject() })
}

object MarshallerSupport {
    /** Messages here have no extensions to register. */
    @JvmField
    val registry: Any? = null
}
