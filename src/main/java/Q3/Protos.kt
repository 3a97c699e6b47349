package Q3

import com.google.protobuf.Timestamp

/** A Value; its case code is 3 for an integer, 6 a string, 8 a reference, 11 a map, 12 a field reference, 13 a function. */
data class Value(val valueCase: Int, val payload: Any?) {
    /**
     * Each getter casts the payload, so read each one only for its own case: integerValue for 3,
     * stringValue for 6, mapValue for 11.
     */
    val integerValue get() = payload as Long

    val stringValue get() = payload as String

    val referenceValue get() = payload as String

    val mapValue get() = payload as MapValue
}

class MapValue(val fields: Map<String, Value>)

class FunctionValue(val name: String, val args: List<Value>)

/** A stored document: its resource name, fields and update time. */
class Document(val name: String, val fields: Map<String, Value>, val updateTime: Timestamp)

data class FieldTransform(val fieldPath: String)

class DocumentTransform(val fieldTransforms: List<FieldTransform>)

/** A Write: a set of [update] (a patch when [mask] is given), a delete of the document named [delete], or a [transform]. */
class Write(val update: Document?, val delete: String?, val transform: DocumentTransform?, val mask: List<String>?, updateTransforms: List<FieldTransform> = emptyList()) {
    /**
     * A copy of the list passed in, so adding transforms never changes the caller's list.
     */
    val updateTransforms = ArrayList(updateTransforms)

    fun hasTransform() = transform != null

    fun hasUpdate() = update != null

    companion object {
        @JvmStatic
        fun toBuilder(prototype: Write) = MessageBuilder(prototype) { (it as Write).run { Write(update, delete, transform, mask, updateTransforms) } }

        @JvmStatic
        fun addUpdateTransform(target: Write, transform: FieldTransform) {
            // Changes target in place. On a builder's instance, call copyOnWrite first so the
            // prototype stays unchanged.
            target.updateTransforms.add(transform)
        }
    }
}

/** A pipeline query target; [pipelineTypeCase] is 1 for a structured pipeline and 2 when none is set. */
class PipelineQueryTarget(private val structured: StructuredPipeline?) {
    val pipelineTypeCase get() = if (structured != null) 1 else 2

    /**
     * Valid only when pipelineTypeCase is 1; otherwise it throws.
     */
    val structuredPipeline get() = structured!!
}

class StructuredPipeline(val pipeline: Pipeline)

class Pipeline(val stages: List<PipelineStage>)

class PipelineStage(val name: String, val args: List<Value>)

class DocumentsTarget(private val documents: List<String>) {
    /**
     * Indexes from 0 to documentsCount - 1 are valid for getDocuments.
     */
    val documentsCount get() = documents.size

    fun getDocuments(index: Int) = documents[index]
}

class QueryTarget(val parent: String, val structuredQuery: StructuredQuery)

/** The documents of the collection [collectionId] under the parent, or of every such collection below it with [allDescendants]. */
class StructuredQuery(val collectionId: String?, val allDescendants: Boolean)
