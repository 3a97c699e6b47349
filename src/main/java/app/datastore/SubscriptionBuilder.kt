package app.datastore

import actions.IndexedAction
import callbacks.BooleanListener
import common.Holder
import docs.WriteOptions
import local.DocumentStore
import local.MutationQueue
import local.OverlayCache
import model.DocumentKey
import mutation.Batch
import mutation.Condition
import mutation.DeleteOp
import mutation.SetOp
import s3.Document
import t3.Overlay

/**
 * In one role a boolean controller that reports changes to its listeners; in the other the local view of a user's
 * documents, which keeps their overlays in step with the user's mutation batches.
 */
class SubscriptionBuilder {
    @JvmField
    val action: IndexedAction?

    @JvmField
    val listeners = ArrayList<BooleanListener>()

    /**
     * Starts false, so setting false first notifies nobody.
     */
    private var value = false
    private val mutationQueue: MutationQueue?
    private val overlayCache: OverlayCache?

    constructor(action: IndexedAction) {
        this.action = action
        mutationQueue = null
        overlayCache = null
    }

    constructor(documentStore: DocumentStore, mutationQueue: MutationQueue, overlayCache: OverlayCache, indexManager: r3.IndexManager, kind: Int) {
        action = null
        this.mutationQueue = mutationQueue
        this.overlayCache = overlayCache
    }

    fun addListener(listener: BooleanListener) {
        listeners.add(listener)
    }

    /** Reports a change of the value to every listener. */
    fun setValue(value: Boolean) {
        // Only a real change notifies; listeners run on the calling thread in the order they were
        // added.
        if (value != this.value) {
            this.value = value
            listeners.forEach { it.onChanged(value) }
        }
    }

    /** Rebuilds the overlay of each document from the batches that touch it, applied in order to its remote version. */
    @Suppress("UNCHECKED_CAST")
    fun process(documents: Map<DocumentKey, Document>) {
        val view = HashMap<DocumentKey, Map<String, Any?>>()
        // A document without data starts absent from the view, as a deleted one would.
        documents.values.forEach { doc -> doc.data?.let { view[doc.key] = it } }
        val lastBatch = HashMap<DocumentKey, Int>()
        // Batches are applied in queue order, so a later batch's mutation of a key wins.
        for (batch in (mutationQueue as Holder).toList() as List<Batch>) {
            for (mutation in batch.mutations.filter { it.key in documents }) {
                // A mutation that throws leaves the view as it was, but its batch still counts for
                // the key.
                runCatching { mutation.applyTo(view) }
                // The last batch in queue order that touches a key becomes its overlay's batch id.
                lastBatch[mutation.key] = batch.batchId
            }
        }
        // Only keys touched by some batch get an overlay saved.
        for ((key, batchId) in lastBatch) {
            // A key with no data left becomes a delete; otherwise its final data overwrites the
            // document.
            val mutation = view[key]?.let { SetOp(key, it, WriteOptions.OVERWRITE) } ?: DeleteOp(key, Condition.NONE)
            overlayCache!!.saveOverlay(key, Overlay(batchId, mutation))
        }
    }
}
