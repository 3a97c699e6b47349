package s3

import Q3.Y0_2

/** A slash-separated resource path; [a] are its segments. */
data class m_2(@JvmField val a: List<String>) {
    override fun toString() = a.joinToString("/")

    companion object {
        @JvmField
        val b = m_2(emptyList())

        @JvmStatic
        fun n(path: String) = m_2(path.split('/').filter { it.isNotEmpty() })
    }
}

class f_2(val projectId: String, val databaseId: String)

/** The key of a document: a path with an even number of segments. */
data class h_2(val path: m_2) {
    init {
        require(path.a.size % 2 == 0) { "Invalid document key $path" }
    }
}

data class n_2(val timestamp: y2.r_2)

/** Document data: field name to Value. */
class l_2(fields: Map<String, Y0_2> = emptyMap()) {
    val fields: Map<String, Y0_2> = LinkedHashMap(fields)

    companion object {
        @JvmStatic
        fun e(fields: Map<String, Y0_2>) = l_2(fields)
    }
}

/** A document being built: [b] is its type (1 invalid, 2 found, 3 no document, 4 unknown), [f] its state (1 synced, 2 committed mutations). */
class k_2(val key: h_2) {
    @JvmField
    var c = n_2(y2.r_2(0, 0))

    @JvmField
    var b = 1

    @JvmField
    var e = l_2()

    @JvmField
    var f = 1

    fun a(version: n_2, value: l_2): k_2 {
        c = version
        b = 2
        e = value
        f = 1
        return this
    }

    companion object {
        @JvmStatic
        fun i(key: h_2, version: n_2) = k_2(key).apply {
            c = version
            b = 3
        }
    }
}

/** A field path; n() reads the server format, dotted with `back-quoted` segments and \-escapes. */
data class j_2(val segments: List<String>) {
    companion object {
        @JvmStatic
        fun n(path: String): j_2 {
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
            return j_2(segments)
        }
    }
}

/** An index segment: [kind] 1 ascending, 2 descending, 3 contains. */
data class d_2(val kind: Int, val fieldPath: j_2)
