package s3

import Q3.Value

/** A slash-separated resource path; [a] are its segments. */
data class ResourcePath(@JvmField val a: List<String>) {
    override fun toString() = a.joinToString("/")

    companion object {
        @JvmField
        val b = ResourcePath(emptyList())

        @JvmStatic
        fun n(path: String) = ResourcePath(path.split('/').filter { it.isNotEmpty() })
    }
}

class DatabaseId(val projectId: String, val databaseId: String)

/** The key of a document: a path with an even number of segments. */
data class DocumentKey(val path: ResourcePath) {
    init {
        require(path.a.size % 2 == 0) { "Invalid document key $path" }
    }
}

data class TimestampVersion(val timestamp: y2.Timestamp)

/** Document data: field name to Value. */
class ObjectValue(fields: Map<String, Value> = emptyMap()) {
    val fields: Map<String, Value> = LinkedHashMap(fields)

    companion object {
        @JvmStatic
        fun e(fields: Map<String, Value>) = ObjectValue(fields)
    }
}

/** A document being built: [b] is its type (1 invalid, 2 found, 3 no document, 4 unknown), [f] its state (1 synced, 2 committed mutations). */
class MutableDocument(val key: DocumentKey) {
    @JvmField
    var c = TimestampVersion(y2.Timestamp(0, 0))

    @JvmField
    var b = 1

    @JvmField
    var e = ObjectValue()

    @JvmField
    var f = 1

    fun a(version: TimestampVersion, value: ObjectValue): MutableDocument {
        c = version
        b = 2
        e = value
        f = 1
        return this
    }

    companion object {
        @JvmStatic
        fun i(key: DocumentKey, version: TimestampVersion) = MutableDocument(key).apply {
            c = version
            b = 3
        }
    }
}

/** A field path; n() reads the server format, dotted with `back-quoted` segments and \-escapes. */
data class FieldPath(val segments: List<String>) {
    companion object {
        @JvmStatic
        fun n(path: String): FieldPath {
            val segments = ArrayList<String>()
            val segment = StringBuilder()
            var quoted = false
            var i = 0
            while (i < path.length) {
                val c = path[i++]
                when {
                    c == '\\' -> {
                        require(i < path.length) { "Trailing escape character is not allowed" }
                        segment.append(path[i++])
                    }
                    c == '`' -> quoted = !quoted
                    c == '.' && !quoted -> {
                        require(segment.isNotEmpty()) { "Invalid field path ($path). Paths must not be empty, begin with '.', end with '.', or contain '..'" }
                        segments.add(segment.toString())
                        segment.setLength(0)
                    }
                    else -> segment.append(c)
                }
            }
            require(segment.isNotEmpty() && !quoted) { "Invalid field path ($path)" }
            segments.add(segment.toString())
            return FieldPath(segments)
        }
    }
}

/** An index segment: [kind] 1 ascending, 2 descending, 3 contains. */
data class IndexSegment(val kind: Int, val fieldPath: FieldPath)
