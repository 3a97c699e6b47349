package Q3

import com.google.protobuf.B0_2
import com.google.protobuf.B_2

/** A Value; its case code is 3 for an integer, 6 a string, 8 a reference, 11 a map, 12 a field reference, 13 a function. */
data class Y0_2(val valueCase: Int, val payload: Any?) {
    fun U() = valueCase

    fun P() = payload as Long

    fun S() = payload as String

    fun R() = payload as String

    fun Q() = payload as MapValue
}

class MapValue(private val fields: Map<String, Y0_2>) {
    fun w() = fields
}

class FunctionValue(val name: String, val args: List<Y0_2>)

/** A stored document: its resource name, fields and update time. */
class s_2(private val name: String, private val fields: Map<String, Y0_2>, private val updateTime: B0_2) {
    fun z() = name

    fun y() = fields

    fun A() = updateTime
}

data class A_2(val fieldPath: String)

class DocumentTransform(private val transforms: List<A_2>) {
    fun u() = transforms
}

/** A Write: a set of [update] (a patch when [mask] is given), a delete of the document named [delete], or a [transform]. */
class b1_2(val update: s_2?, val delete: String?, val transform: DocumentTransform?, val mask: List<String>?, updateTransforms: List<A_2> = emptyList()) {
    val updateTransforms = ArrayList(updateTransforms)

    fun I() = transform != null

    fun J() = update != null

    fun C() = transform!!

    companion object {
        @JvmStatic
        fun M(prototype: b1_2) = B_2(prototype) { (it as b1_2).run { b1_2(update, delete, transform, mask, updateTransforms) } }

        @JvmStatic
        fun u(target: b1_2, transform: A_2) {
            target.updateTransforms.add(transform)
        }
    }
}

/** A pipeline query target; [v] is 1 for a structured pipeline and 2 when none is set. */
class O0_2(private val structured: StructuredPipeline?) {
    fun v() = if (structured != null) 1 else 2

    fun w() = structured!!
}

class StructuredPipeline(private val pipeline: W_2) {
    fun w() = pipeline
}

class W_2(private val stages: List<V_2>) {
    fun v() = stages
}

class V_2(private val name: String, private val args: List<Y0_2>) {
    fun x() = name

    fun w() = args
}

class M0_2(private val documents: List<String>) {
    fun w() = documents.size

    fun v() = documents[0]
}

class Q0_2(private val parent: String, private val query: StructuredQuery) {
    fun w() = parent

    fun x() = query
}

/** The documents of the collection [collectionId] under the parent, or of every such collection below it with [allDescendants]. */
class StructuredQuery(val collectionId: String?, val allDescendants: Boolean)
