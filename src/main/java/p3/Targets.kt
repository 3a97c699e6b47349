package p3

import r3.TargetOrPipeline
import s3.ResourcePath

/** A query for the documents under [path], or in every collection [collectionGroup] under it when that is set. */
class Query(val path: ResourcePath, val collectionGroup: String?) {
    /**
     * Target is a data class, so queries with the same path and group give equal targets.
     */
    fun toTarget() = Target(path, collectionGroup)
}

/** What a query listens to; an even [path] without a collection group is a single document. */
data class Target(val path: ResourcePath, val collectionGroup: String?)

class TargetWrapper(val target: Target) : TargetOrPipeline

class PipelineWrapper(val pipeline: m3.RealtimePipeline) : TargetOrPipeline
