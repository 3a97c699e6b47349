package model

/** A value whose oneof case is [kindCase]; case 3 holds an integer. */
class Value(private val kindCase: Int, private val integer: Long) {
    fun kindCase(): Int = kindCase

    /**
     * Meaningful only when kindCase() is 3; otherwise it returns whatever integer was stored.
     */
    fun longValue(): Long = integer
}

class ResultValue(@JvmField val value: Any?)

/** The key of a document: its slash-separated path. */
data class DocumentKey(val path: String) : java.io.Serializable
