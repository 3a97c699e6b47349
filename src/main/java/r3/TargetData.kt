package r3

import com.google.protobuf.ByteString
import s3.TimestampVersion

interface w_2 : Runnable

/** What a target listens to: a query target or a pipeline. */
interface TargetOrPipeline

/**
 * LISTEN is the only purpose a target can have here.
 */
enum class QueryPurpose { LISTEN }

class TargetData(
    val target: TargetOrPipeline,
    val targetId: Int,
    val sequenceNumber: Long,
    val purpose: QueryPurpose,
    val snapshotVersion: TimestampVersion,
    val lastLimboFreeSnapshotVersion: TimestampVersion,
    val resumeToken: ByteString,
    val expectedCount: Int?
)
