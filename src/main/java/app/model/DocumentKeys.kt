package app.model

/** An immutable set of document keys. */
class DocumentKeys private constructor(private val keys: Set<String>) : Iterable<String> by keys {
    /**
     * Returns a new set and leaves this one unchanged; a key already present gives an equal copy.
     */
    fun insert(key: String): DocumentKeys = DocumentKeys(keys + key)

    companion object {
        @JvmField
        val EMPTY = DocumentKeys(emptySet())
    }
}
