package w3

import Q3.b1_2
import com.google.protobuf.B0_2
import com.google.protobuf.l_2

/** A stored document that exists ([document]), is known not to ([noDocument]) or is [unknown]. */
class b_2(private val noDocument: d_2?, private val document: Q3.s_2?, private val unknown: i_2?, private val committed: Boolean) {
    /** 1 for a no-document, 2 a document, 3 an unknown document, 4 none. */
    fun y() = when {
        noDocument != null -> 1
        document != null -> 2
        unknown != null -> 3
        else -> 4
    }

    fun A() = noDocument

    fun x() = document

    fun B() = unknown

    fun z() = committed
}

class i_2(private val name: String, private val version: B0_2) {
    fun w() = name

    fun x() = version
}

class d_2(private val name: String, private val readTime: B0_2) {
    fun w() = name

    fun x() = readTime
}

class k_2(private val batchId: Int, private val localWriteTime: B0_2, private val baseWrites: List<b1_2>, private val writes: List<b1_2>) {
    fun z() = batchId

    fun A() = localWriteTime

    fun y() = baseWrites.size

    fun x(i: Int) = baseWrites[i]

    fun C() = writes.size

    fun B(i: Int) = writes[i]
}

enum class TargetTypeCase { QUERY, DOCUMENTS, PIPELINE_QUERY, TARGETTYPE_NOT_SET }

/** A stored target: a [query], [documents] or [pipeline] target with its listen state. */
class g(
    private val targetId: Int,
    private val snapshotVersion: B0_2,
    private val lastLimboFreeSnapshotVersion: B0_2,
    private val resumeToken: l_2,
    private val sequenceNumber: Long,
    private val query: Q3.Q0_2?,
    private val documents: Q3.M0_2?,
    private val pipeline: Q3.O0_2?
) {
    fun J() = targetId

    fun I() = snapshotVersion

    fun D() = lastLimboFreeSnapshotVersion

    fun H() = resumeToken

    fun E() = sequenceNumber

    fun K() = when {
        query != null -> TargetTypeCase.QUERY
        documents != null -> TargetTypeCase.DOCUMENTS
        pipeline != null -> TargetTypeCase.PIPELINE_QUERY
        else -> TargetTypeCase.TARGETTYPE_NOT_SET
    }

    fun F() = pipeline

    fun C() = documents

    fun G() = query
}
