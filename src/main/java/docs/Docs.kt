package docs

/** A dotted field path. */
data class KeyPath(val segments: List<String>) : java.io.Serializable {
    companion object {
        @JvmStatic
        fun parse(path: String): KeyPath {
            val segments = path.split('.')
            // Empty segments are rejected. For example, "a..b" or "a." throws
            // IllegalArgumentException, while "a.b" gives [a, b].
            require(segments.none { it.isEmpty() }) { "Invalid field path ($path)." }
            return KeyPath(segments)
        }
    }
}

/** Merging writes merge [fields], or all of the data when null; other writes replace the document. */
class WriteOptions private constructor(@JvmField val merge: Boolean, @JvmField val fields: List<KeyPath>?) : java.io.Serializable {
    companion object {
        @JvmField
        val MERGE = WriteOptions(true, null)

        @JvmField
        val OVERWRITE = WriteOptions(false, null)

        /**
         * fields is never null here, so only MERGE and OVERWRITE have null fields.
         */
        @JvmStatic
        fun mergeFieldPaths(fields: List<KeyPath>) = WriteOptions(true, fields)
    }
}

class DocSnapshot(@JvmField val path: String, @JvmField val data: Map<String, Any?>?)

class PersistentCache

class StoreException(message: String) : Exception(message)
