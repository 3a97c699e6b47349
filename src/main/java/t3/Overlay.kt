package t3

import mutation.Mutation

/**
 * Only another name for PatchOp.
 */
typealias PatchMutation = mutation.PatchOp

/** The pending local [mutation] of a document, from batch [batchId]. */
class Overlay(@JvmField val batchId: Int, @JvmField val mutation: Mutation)
