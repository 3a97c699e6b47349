package s3

import model.DocumentKey

/** A point in time, in microseconds; NONE is before anything existed. */
data class SnapshotVersion(val micros: Long) : Comparable<SnapshotVersion> {
    /**
     * Orders by micros alone.
     */
    override fun compareTo(other: SnapshotVersion) = micros.compareTo(other.micros)

    companion object {
        @JvmField
        val NONE = SnapshotVersion(0)
    }
}

/**
 * A document as the client knows it: found with its [data], missing, or unknown (a placeholder). [version] is when it
 * was last written and [readTime] when it was read.
 */
class Document private constructor(
    @JvmField val key: DocumentKey,
    @JvmField val version: SnapshotVersion,
    @JvmField val readTime: SnapshotVersion,
    @JvmField val data: Map<String, Any?>?,
    private val state: Int,
    private val pendingChanges: Boolean
) {
    fun exists() = state == FOUND

    fun isMissing() = state == MISSING

    fun hasPendingChanges() = pendingChanges

    /** This document with [data] written locally and not yet acknowledged. */
    fun withLocalChanges(data: Map<String, Any?>) = Document(key, version, readTime, data, FOUND, true)

    override fun toString() = "Document(${key.path}, state $state)"

    companion object {
        private const val FOUND = 1
        private const val MISSING = 2

        @JvmStatic
        fun found(key: DocumentKey, version: SnapshotVersion, readTime: SnapshotVersion, data: Map<String, Any?>) =
            Document(key, version, readTime, data, FOUND, false)

        /**
         * A missing document has version NONE and no data; only readTime is kept.
         */
        @JvmStatic
        fun missing(key: DocumentKey, readTime: SnapshotVersion) = Document(key, SnapshotVersion.NONE, readTime, null, MISSING, false)

        /**
         * State 0, so neither exists() nor isMissing() is true, and both versions are NONE.
         */
        @JvmStatic
        fun placeholder(key: DocumentKey) = Document(key, SnapshotVersion.NONE, SnapshotVersion.NONE, null, 0, false)
    }
}

/** A position in a collection group's documents: by read time, then key, then the largest batch id applied. */
class IndexOffset(@JvmField val readTime: SnapshotVersion, @JvmField val documentKey: DocumentKey, @JvmField val largestBatchId: Int) {
    /**
     * Paths compare as strings, not segment by segment: "c/a10" sorts before "c/a9".
     */
    fun compareWith(other: IndexOffset): Int = compareValuesBy(this, other, { it.readTime }, { it.documentKey.path }, { it.largestBatchId })

    override fun toString() = "IndexOffset(readTime=${readTime.micros}, key=${documentKey.path}, batchId=$largestBatchId)"

    companion object {
        /**
         * Read time NONE, an empty path and batch id -1, so any document read after NONE is past
         * it.
         */
        @JvmField
        val NONE = IndexOffset(SnapshotVersion.NONE, DocumentKey(""), -1)

        @JvmStatic
        fun fromDocument(document: Document) = IndexOffset(document.readTime, document.key, -1)
    }
}
