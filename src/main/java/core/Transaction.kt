package core

import model.DocumentKey
import mutation.Condition
import mutation.Mutation
import s3.SnapshotVersion
import x3.Datastore

/**
 * One transaction attempt: the version of each document it read (NONE when the document was missing), the writes it
 * made, and the first write that failed.
 */
class Transaction(@JvmField val datastore: Datastore) {
    /**
     * Hold one entry per document read.
     */
    @JvmField
    val readVersions = HashMap<DocumentKey, SnapshotVersion>()

    @JvmField
    val mutations = ArrayList<Mutation>()

    @JvmField
    var lastWriteError: Exception? = null

    @JvmField
    var committed = false

    /** The document must still be as it was read: missing, or last written at the version read. */
    fun precondition(key: DocumentKey): Condition {
        // A key never read counts as missing, so the write then requires that the document does
        // not exist.
        val version = readVersions[key] ?: SnapshotVersion.NONE
        // Otherwise the document's update time must equal the version read, in microseconds.
        return if (version == SnapshotVersion.NONE) Condition.exists(false) else Condition.updateTime(version.micros)
    }
}

object StateChecks {
    @JvmStatic
    fun checkState(condition: Boolean, message: String) {
        // The condition comes first here.
        check(condition) { message }
    }
}

class Frame(@JvmField val timestampNanos: Long)

/** Processes the latest frame stored in [pendingFrame]; [pendingTask] is the run posted to do it. */
class FrameQueue(private val consumer: (Frame) -> Unit) {
    /**
     * Guards pendingTask and pendingFrame.
     */
    @JvmField
    val lock = Any()

    @JvmField
    var pendingTask: Any? = null

    @JvmField
    var pendingFrame: Frame? = null

    fun process(frame: Frame) = consumer(frame)
}

/** A pipeline whose refresh re-evaluates it through [onRefresh]. */
class Pipeline(private val onRefresh: Runnable) {
    /**
     * Runs on the calling thread.
     */
    fun refresh() = onRefresh.run()
}
