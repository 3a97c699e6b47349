package Q3

import com.google.protobuf.Timestamp

/** A Value; its case code is 3 for an integer, 6 a string, 8 a reference, 11 a map, 12 a field reference, 13 a function. */
data class Value(val valueCase: Int, val payload: Any?) {
    fun U() = valueCase

    fun P() = payload as Long

    fun S() = payload as String

    fun R() = payload as String

    fun Q() = payload as MapValue
}

class MapValue(private val fields: Map<String, Value>) {
    fun w() = fields
}

class FunctionValue(val name: String, val args: List<Value>)

/** A stored document: its resource name, fields and update time. */
class Document(private val name: String, private val fields: Map<String, Value>, private val updateTime: Timestamp) {
    fun z() = name

    fun y() = fields

    fun A() = updateTime
}

data class FieldTransform(val fieldPath: String)

class DocumentTransform(private val transforms: List<FieldTransform>) {
    fun u() = transforms
}

/** A Write: a set of [update] (a patch when [mask] is given), a delete of the document named [delete], or a [transform]. */
class Write(val update: Document?, val delete: String?, val transform: DocumentTransform?, val mask: List<String>?, updateTransforms: List<FieldTransform> = emptyList()) {
    val updateTransforms = ArrayList(updateTransforms)

    fun I() = transform != null

    fun J() = update != null

    fun C() = transform!!

    companion object {
        @JvmStatic
        fun toBuilder(prototype: Write) = MessageBuilder(prototype) { (it as Write).run { Write(update, delete, transform, mask, updateTransforms) } }

        @JvmStatic
        fun addUpdateTransform(target: Write, transform: FieldTransform) {
            target.updateTransforms.add(transform)
        }
    }
}

/** A pipeline query target; [v] is 1 for a structured pipeline and 2 when none is set. */
class PipelineQueryTarget(private val structured: StructuredPipeline?) {
    fun v() = if (structured != null) 1 else 2

    fun w() = structured!!
}

class StructuredPipeline(private val pipeline: Pipeline) {
    fun w() = pipeline
}

class Pipeline(private val stages: List<PipelineStage>) {
    fun v() = stages
}

class PipelineStage(private val name: String, private val args: List<Value>) {
    fun x() = name

    fun w() = args
}

class DocumentsTarget(private val documents: List<String>) {
    fun w() = documents.size

    fun v() = documents[0]
}

class QueryTarget(private val parent: String, private val query: StructuredQuery) {
    fun w() = parent

    fun x() = query
}

/** The documents of the collection [collectionId] under the parent, or of every such collection below it with [allDescendants]. */
class StructuredQuery(val collectionId: String?, val allDescendants: Boolean)
