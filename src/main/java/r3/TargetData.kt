package r3

import com.google.protobuf.l_2
import s3.n_2

interface w_2 : Runnable

/** What a target listens to: a query target or a pipeline. */
interface TargetOrPipeline

enum class y_2 { LISTEN }

class W_2(
    val target: TargetOrPipeline,
    val targetId: Int,
    val sequenceNumber: Long,
    val purpose: y_2,
    val snapshotVersion: n_2,
    val lastLimboFreeSnapshotVersion: n_2,
    val resumeToken: l_2,
    val expectedCount: Int?
)
