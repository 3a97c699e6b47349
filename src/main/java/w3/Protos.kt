package w3

import Q3.Write
import com.google.protobuf.ByteString
import com.google.protobuf.Timestamp

/** A stored document that exists ([document]), is known not to ([noDocument]) or is unknown ([unknownDocument]). */
class MaybeDocument(val noDocument: NoDocument?, val document: Q3.Document?, val unknownDocument: UnknownDocument?, private val committed: Boolean) {
    /** 1 for a no-document, 2 a document, 3 an unknown document, 4 none. */
    val documentTypeCase get() = when {
        // The first non-null field wins, checked in case-number order, so one set field decides
        // the case.
        noDocument != null -> 1
        document != null -> 2
        unknownDocument != null -> 3
        else -> 4
    }

    fun hasCommittedMutations() = committed
}

class UnknownDocument(val name: String, val version: Timestamp)

class NoDocument(val name: String, val readTime: Timestamp)

class WriteBatch(val batchId: Int, val localWriteTime: Timestamp, private val baseWrites: List<Write>, private val writes: List<Write>) {
    /**
     * An index outside 0 until baseWritesCount throws IndexOutOfBoundsException; the same holds
     * for writes.
     */
    val baseWritesCount get() = baseWrites.size

    fun getBaseWrites(index: Int) = baseWrites[index]

    val writesCount get() = writes.size

    fun getWrites(index: Int) = writes[index]
}

/**
 * TARGETTYPE_NOT_SET is the case when none of the three targets is set.
 */
enum class TargetTypeCase { QUERY, DOCUMENTS, PIPELINE_QUERY, TARGETTYPE_NOT_SET }

/** A stored target: a [query], [documents] or [pipeline] target with its listen state. */
class Target(
    val targetId: Int,
    val snapshotVersion: Timestamp,
    val lastLimboFreeSnapshotVersion: Timestamp,
    val resumeToken: ByteString,
    val lastListenSequenceNumber: Long,
    val query: Q3.QueryTarget?,
    val documents: Q3.DocumentsTarget?,
    val pipelineQuery: Q3.PipelineQueryTarget?
) {
    /**
     * The first non-null target wins, in the order query, documents, pipeline query.
     */
    val targetTypeCase get() = when {
        query != null -> TargetTypeCase.QUERY
        documents != null -> TargetTypeCase.DOCUMENTS
        pipelineQuery != null -> TargetTypeCase.PIPELINE_QUERY
        else -> TargetTypeCase.TARGETTYPE_NOT_SET
    }
}
