package s3

import Q3.Value

/** A slash-separated resource path of [segments]. */
data class ResourcePath(@JvmField val segments: List<String>) {
    override fun toString() = segments.joinToString("/")

    companion object {
        @JvmField
        val EMPTY = ResourcePath(emptyList())

        @JvmStatic
        fun fromString(path: String) = ResourcePath(path.split('/').filter { it.isNotEmpty() })
    }
}

class DatabaseId(val projectId: String, val databaseId: String)

/** The key of a document: a path with an even number of segments. */
data class DocumentKey(val path: ResourcePath) {
    init {
        // An odd count throws IllegalArgumentException: "users/alice" is a key, "users" is not.
        // The empty path counts as even.
        require(path.segments.size % 2 == 0) { "Invalid document key $path" }
    }
}

data class TimestampVersion(val timestamp: y2.Timestamp)

/** Document data: field name to Value. */
class ObjectValue(fields: Map<String, Value> = emptyMap()) {
    /**
     * Copied into a LinkedHashMap, so later changes to the given map don't show and field order is
     * kept.
     */
    val fields: Map<String, Value> = LinkedHashMap(fields)

    companion object {
        @JvmStatic
        fun fromMap(fields: Map<String, Value>) = ObjectValue(fields)
    }
}

/** A document being built: [documentType] is 1 invalid, 2 found, 3 no document, 4 unknown; [documentState] 1 synced, 2 committed mutations. */
class MutableDocument(val key: DocumentKey) {
    @JvmField
    var version = TimestampVersion(y2.Timestamp(0, 0))

    @JvmField
    var documentType = 1

    @JvmField
    var value = ObjectValue()

    @JvmField
    var documentState = 1

    fun convertToFoundDocument(version: TimestampVersion, value: ObjectValue): MutableDocument {
        this.version = version
        documentType = 2
        this.value = value
        // The document is reset to synced, whatever its state was, and this is returned so calls
        // can be chained.
        documentState = 1
        return this
    }

    companion object {
        @JvmStatic
        fun newNoDocument(key: DocumentKey, version: TimestampVersion) = MutableDocument(key).apply {
            this.version = version
            // The value stays empty and the state synced.
            documentType = 3
        }
    }
}

/** A field path; fromServerFormat() reads the server format, dotted with `back-quoted` segments and \-escapes. */
data class FieldPath(val segments: List<String>) {
    companion object {
        @JvmStatic
        fun fromServerFormat(path: String): FieldPath {
            val segments = ArrayList<String>()
            val segment = StringBuilder()
            var quoted = false
            var i = 0
            while (i < path.length) {
                val c = path[i++]
                when {
                    c == '\\' -> {
                        require(i < path.length) { "Trailing escape character is not allowed" }
                        // The escaped character is kept as it is, even '.', '`' or '\'.
                        segment.append(path[i++])
                    }
                    // Back-quotes toggle quoting and are not kept, and a dot inside them stays in
                    // the segment: "a.`b.c`" gives [a, b.c].
                    c == '`' -> quoted = !quoted
                    c == '.' && !quoted -> {
                        // Reached on a leading or doubled dot.
                        require(segment.isNotEmpty()) { "Invalid field path ($path). Paths must not be empty, begin with '.', end with '.', or contain '..'" }
                        segments.add(segment.toString())
                        segment.setLength(0)
                    }
                    else -> segment.append(c)
                }
            }
            // Also rejects a trailing dot, an unclosed back-quote and an empty path. "``" is
            // rejected too, since the quotes add nothing.
            require(segment.isNotEmpty() && !quoted) { "Invalid field path ($path)" }
            segments.add(segment.toString())
            return FieldPath(segments)
        }
    }
}

/** An index segment: [kind] 1 ascending, 2 descending, 3 contains. */
data class IndexSegment(val kind: Int, val fieldPath: FieldPath)
