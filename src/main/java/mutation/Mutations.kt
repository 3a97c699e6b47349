/*
 * Models writes applied to an in-memory map of documents. Each applyTo first runs its Condition,
 * which throws FirestoreException with NOT_FOUND or FAILED_PRECONDITION. It then deletes, patches
 * masked fields, only verifies, or replaces or merges the document. Nested maps are copied before
 * being written, and setField and getField walk field paths one segment at a time.
 */
package mutation

import docs.KeyPath
import docs.WriteOptions
import java.io.Serializable
import m3.FirestoreErrorCode
import m3.FirestoreException
import model.DocumentKey

/** A write precondition: the document exists or not, or was last written at [updateTime]; null parts ask nothing. */
class Condition private constructor(@JvmField val exists: Boolean?, @JvmField val updateTime: Long?) : Serializable {
    /** Checks the document as it is now; [version] is when it was last written, where that is known. */
    fun check(key: DocumentKey, document: Map<String, Any?>?, version: Long? = null) {
        if (exists == true && document == null) throw FirestoreException("No document to update: ${key.path}", FirestoreErrorCode.NOT_FOUND)
        // An updateTime condition is tested only when a version is given, and it fails only when
        // the two differ.
        if (exists == false && document != null || updateTime != null && version != null && updateTime != version) {
            throw FirestoreException("The document ${key.path} changed", FirestoreErrorCode.FAILED_PRECONDITION)
        }
    }

    companion object {
        @JvmField
        val NONE = Condition(null, null)

        @JvmStatic
        fun exists(exists: Boolean) = Condition(exists, null)

        @JvmStatic
        fun updateTime(version: Long) = Condition(null, version)
    }
}

/** A write of the document at [key], made only when [precondition] holds. */
abstract class Mutation(@JvmField val key: DocumentKey, @JvmField val precondition: Condition) : Serializable {
    abstract fun applyTo(documents: MutableMap<DocumentKey, Map<String, Any?>>)
}

class DeleteOp(key: DocumentKey, precondition: Condition) : Mutation(key, precondition) {
    override fun applyTo(documents: MutableMap<DocumentKey, Map<String, Any?>>) {
        precondition.check(key, documents[key])
        documents.remove(key)
    }
}

class PatchOp(
    key: DocumentKey,
    @JvmField val data: Map<KeyPath, Any?>,
    @JvmField val mask: List<KeyPath>,
    precondition: Condition,
    @JvmField val transforms: List<Any?>
) : Mutation(key, precondition) {
    override fun applyTo(documents: MutableMap<DocumentKey, Map<String, Any?>>) {
        precondition.check(key, documents[key])
        // Starts from a copy of the current document, or an empty map. A mask path absent from
        // data is set to null. For {a:{b:1,c:2}}, with mask [a.b] and data a.b → 5, the result is
        // {a:{b:5,c:2}}.
        val fields = deepCopy(documents[key] ?: emptyMap<String, Any?>())
        mask.forEach { setField(fields, it, data[it]) }
        documents[key] = fields
    }
}

/** Writes nothing: it only asks that [precondition] holds. */
class VerifyMutation(key: DocumentKey, precondition: Condition) : Mutation(key, precondition) {
    override fun applyTo(documents: MutableMap<DocumentKey, Map<String, Any?>>) {
        precondition.check(key, documents[key])
    }
}

class SetOp(key: DocumentKey, @JvmField val data: Map<*, *>, @JvmField val options: WriteOptions) : Mutation(key, Condition.NONE) {
    override fun applyTo(documents: MutableMap<DocumentKey, Map<String, Any?>>) {
        val written = deepCopy(data)
        val old = documents[key]
        // Without merge, or when merging onto no document with no field list, the written data
        // replaces the document. With a field list, only those paths are copied from the written
        // data onto the old document, or onto an empty map.
        documents[key] = when {
            !options.merge || old == null && options.fields == null -> written
            // old is non-null here because the branch above took the case of a null old with no
            // field list.
            options.fields == null -> deepCopy(old!!).also { merge(it, written) }
            else -> deepCopy(old ?: emptyMap<String, Any?>()).also { fields ->
                options.fields.forEach { setField(fields, it, getField(written, it)) }
            }
        }
    }

    /**
     * Recurses only where both sides hold maps; otherwise the new value replaces the old one.
     * Merging {a:{y:2}} into {a:{x:1}} gives {a:{x:1,y:2}}, while merging {a:3} gives {a:3}.
     */
    private fun merge(into: MutableMap<String, Any?>, from: Map<String, Any?>) {
        for ((k, v) in from) {
            val old = into[k]
            @Suppress("UNCHECKED_CAST")
            if (v is Map<*, *> && old is MutableMap<*, *>) merge(old as MutableMap<String, Any?>, v as Map<String, Any?>) else into[k] = v
        }
    }
}

/**
 * Keys become strings; nested maps are copied, and other values are shared.
 */
private fun deepCopy(map: Map<*, *>): MutableMap<String, Any?> =
    map.entries.associateTo(LinkedHashMap()) { (k, v) -> k.toString() to if (v is Map<*, *>) deepCopy(v) else v }

/**
 * A missing or non-map intermediate segment is replaced by a new map, so writing a.b into {a:1}
 * gives {a:{b:value}}. An empty path throws NoSuchElementException at last().
 */
@Suppress("UNCHECKED_CAST")
private fun setField(fields: MutableMap<String, Any?>, path: KeyPath, value: Any?) {
    var map = fields
    for (segment in path.segments.dropLast(1)) {
        map = map[segment] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { map[segment] = it }
    }
    map[path.segments.last()] = value
}

/**
 * Null when any segment is missing or lands on a non-map value.
 */
private fun getField(fields: Map<String, Any?>, path: KeyPath): Any? =
    path.segments.fold(fields as Any?) { value, segment -> (value as? Map<*, *>)?.get(segment) }

/** A batch of writes made together. */
class Batch(@JvmField val batchId: Int, @JvmField val mutations: List<Mutation>) {
    fun keys(): Collection<DocumentKey> = mutations.map { it.key }
}
