package mutation

import docs.KeyPath
import docs.WriteOptions

/** A write precondition: [exists] null means none. */
class Condition private constructor(@JvmField val exists: Boolean?) {
    fun check(key: String, document: Map<String, Any?>?) {
        if (exists == true && document == null) throw IllegalStateException("NOT_FOUND: No document to update: $key")
    }

    companion object {
        @JvmField
        val NONE = Condition(null)

        @JvmStatic
        fun exists(exists: Boolean) = Condition(exists)
    }
}

/** A write of the document at [key]. */
abstract class Mutation(@JvmField val key: String) {
    abstract fun applyTo(documents: MutableMap<String, Map<String, Any?>>)
}

class DeleteOp(key: String, private val precondition: Condition) : Mutation(key) {
    override fun applyTo(documents: MutableMap<String, Map<String, Any?>>) {
        precondition.check(key, documents[key])
        documents.remove(key)
    }
}

class PatchOp(
    key: String,
    private val data: Map<KeyPath, Any?>,
    private val mask: List<KeyPath>,
    private val precondition: Condition,
    @JvmField val transforms: List<Any?>
) : Mutation(key) {
    override fun applyTo(documents: MutableMap<String, Map<String, Any?>>) {
        precondition.check(key, documents[key])
        val fields = deepCopy(documents[key] ?: emptyMap<String, Any?>())
        mask.forEach { setField(fields, it, data[it]) }
        documents[key] = fields
    }
}

class SetOp(key: String, private val data: Map<*, *>, private val options: WriteOptions) : Mutation(key) {
    override fun applyTo(documents: MutableMap<String, Map<String, Any?>>) {
        val written = deepCopy(data)
        val old = documents[key]
        documents[key] = when {
            !options.merge || old == null && options.fields == null -> written
            options.fields == null -> deepCopy(old!!).also { merge(it, written) }
            else -> deepCopy(old ?: emptyMap<String, Any?>()).also { fields ->
                options.fields.forEach { setField(fields, it, getField(written, it)) }
            }
        }
    }

    private fun merge(into: MutableMap<String, Any?>, from: Map<String, Any?>) {
        for ((k, v) in from) {
            val old = into[k]
            @Suppress("UNCHECKED_CAST")
            if (v is Map<*, *> && old is MutableMap<*, *>) merge(old as MutableMap<String, Any?>, v as Map<String, Any?>) else into[k] = v
        }
    }
}

private fun deepCopy(map: Map<*, *>): MutableMap<String, Any?> =
    map.entries.associateTo(LinkedHashMap()) { (k, v) -> k.toString() to if (v is Map<*, *>) deepCopy(v) else v }

@Suppress("UNCHECKED_CAST")
private fun setField(fields: MutableMap<String, Any?>, path: KeyPath, value: Any?) {
    var map = fields
    for (segment in path.segments.dropLast(1)) {
        map = map[segment] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { map[segment] = it }
    }
    map[path.segments.last()] = value
}

private fun getField(fields: Map<String, Any?>, path: KeyPath): Any? =
    path.segments.fold(fields as Any?) { value, segment -> (value as? Map<*, *>)?.get(segment) }
