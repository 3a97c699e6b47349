package p3

import r3.TargetOrPipeline
import s3.m_2

/** A query for the documents under [path], or in every collection [collectionGroup] under it when that is set. */
class y_2(val path: m_2, val collectionGroup: String?) {
    fun h() = H_2(path, collectionGroup)
}

/** What a query listens to; an even [path] without a collection group is a single document. */
data class H_2(val path: m_2, val collectionGroup: String?)

class J_2(val target: H_2) : TargetOrPipeline

class I_2(val pipeline: m3.e0_2) : TargetOrPipeline
