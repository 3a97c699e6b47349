package w3

import Q3.Write
import com.google.protobuf.ByteString
import com.google.protobuf.Timestamp

/** A stored document that exists ([document]), is known not to ([noDocument]) or is [unknown]. */
class MaybeDocument(private val noDocument: NoDocument?, private val document: Q3.Document?, private val unknown: UnknownDocument?, private val committed: Boolean) {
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

class UnknownDocument(private val name: String, private val version: Timestamp) {
    fun w() = name

    fun x() = version
}

class NoDocument(private val name: String, private val readTime: Timestamp) {
    fun w() = name

    fun x() = readTime
}

class WriteBatch(private val batchId: Int, private val localWriteTime: Timestamp, private val baseWrites: List<Write>, private val writes: List<Write>) {
    fun z() = batchId

    fun A() = localWriteTime

    fun y() = baseWrites.size

    fun x(i: Int) = baseWrites[i]

    fun C() = writes.size

    fun B(i: Int) = writes[i]
}

enum class TargetTypeCase { QUERY, DOCUMENTS, PIPELINE_QUERY, TARGETTYPE_NOT_SET }

/** A stored target: a [query], [documents] or [pipeline] target with its listen state. */
class Target(
    private val targetId: Int,
    private val snapshotVersion: Timestamp,
    private val lastLimboFreeSnapshotVersion: Timestamp,
    private val resumeToken: ByteString,
    private val sequenceNumber: Long,
    private val query: Q3.QueryTarget?,
    private val documents: Q3.DocumentsTarget?,
    private val pipeline: Q3.PipelineQueryTarget?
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
