package r3

import model.DocumentKey
import mutation.Mutation
import s3.Document
import s3.IndexOffset
import t3.Overlay

/**
 * The second-to-last segment, the collection the document is in: "users/alice/posts/p1" gives
 * "posts". A path without '/' throws.
 */
private fun collectionGroupOf(key: DocumentKey) = key.path.split('/').dropLast(1).last()

/** The cached remote documents. */
open class DocumentCache {
    @JvmField
    val documents = HashMap<DocumentKey, Document>()

    /** Up to [limit] documents of [collectionGroup] past [offset], in offset order. */
    fun getDocuments(collectionGroup: String, offset: IndexOffset, limit: Int): MutableMap<DocumentKey, Document> =
        documents.values.filter { collectionGroupOf(it.key) == collectionGroup && IndexOffset.fromDocument(it).compareWith(offset) > 0 }
            .sortedWith { a, b -> IndexOffset.fromDocument(a).compareWith(IndexOffset.fromDocument(b)) }
            .take(limit).associateByTo(LinkedHashMap()) { it.key }

    // A key that is not cached gives a placeholder, never null.
    fun getDocument(key: DocumentKey): Document = documents[key] ?: Document.placeholder(key)
}

/** The local mutations of each document, with the batch they came from. */
open class OverlayCache {
    @JvmField
    val overlays = HashMap<DocumentKey, Overlay>()

    /** The overlays of [collectionGroup] after [sinceBatchId], whole batches at a time until [count] are taken. */
    fun getOverlays(sinceBatchId: Int, count: Int, collectionGroup: String): MutableMap<Any?, Any?> {
        // Insertion order keeps the batches in ascending batch id.
        val result = LinkedHashMap<Any?, Any?>()
        // count is checked only before each batch, so a batch is never split and the result can
        // pass count. With count 2 and batches of 1 and 3 overlays, all 4 are taken.
        overlays.values.filter { it.batchId > sinceBatchId && collectionGroupOf(it.mutation.key) == collectionGroup }
            .groupBy { it.batchId }.toSortedMap().values.forEach { batch ->
                if (result.size < count) batch.forEach { result[it.mutation.key] = it }
            }
        return result
    }
}

/** The documents of a map, sorted by key. */
class DocumentMap(private val documents: java.util.SortedMap<String, Map.Entry<DocumentKey, Document>>) {
    fun size() = documents.size

    operator fun iterator() = documents.values.iterator()
}

class BatchResult(@JvmField val batchId: Int, @JvmField val documents: DocumentMap) {
    companion object {
        @JvmStatic
        fun of(batchId: Int, documents: DocumentMap) = BatchResult(batchId, documents)
    }
}

/** The local view of documents: the remote document cache ([first]) with the overlays ([third]) applied. */
class LocalDocumentsView(@JvmField val first: DocumentCache, @JvmField val third: OverlayCache) {
    /** Adds the overlay of each of [keys] that has none yet in [overlays]. */
    @Suppress("UNCHECKED_CAST")
    fun populateMissing(overlays: Map<*, *>, keys: Set<*>) {
        for (key in keys) {
            // A key that has an overlay keeps it, and a key with none in the cache stays absent.
            // overlays must be mutable, or the cast write throws.
            if (key !in overlays) third.overlays[key]?.let { (overlays as MutableMap<Any?, Any?>)[key] = it }
        }
    }

    /** Each document with its overlay mutation applied; a mutation whose precondition fails leaves it as it was, and a delete leaves it missing. */
    fun computeDocuments(documents: MutableMap<DocumentKey, Document>, overlays: Map<*, *>, existenceChanged: Set<*>): DocumentMap {
        // Keyed by path string, so the result iterates in path order.
        val result = java.util.TreeMap<String, Map.Entry<DocumentKey, Document>>()
        for ((key, base) in documents) {
            val mutation = (overlays[key] as Overlay?)?.mutation
            // A document without an overlay is used as cached.
            val local = mutation?.let { applyOverlay(base, it) } ?: base
            result[key.path] = java.util.AbstractMap.SimpleImmutableEntry(key, local)
        }
        return DocumentMap(result)
    }

    private fun applyOverlay(base: Document, mutation: Mutation): Document {
        // The mutation sees a one-document map, and the entry is there only when the base has
        // data.
        val view = HashMap<DocumentKey, Map<String, Any?>>()
        base.data?.let { view[base.key] = it }
        if (runCatching { mutation.applyTo(view) }.isFailure) return base
        // If the mutation removed the entry, the document is missing with the base's read time.
        // Otherwise the new data is a local, unacknowledged change.
        return view[base.key]?.let(base::withLocalChanges) ?: Document.missing(base.key, base.readTime)
    }
}

/** The index entries and the backfill offset of each collection group with indexes. */
class IndexManager {
    @JvmField
    val offsets = LinkedHashMap<String, IndexOffset>()

    @JvmField
    val indexed = HashMap<DocumentKey, Document>()

    /**
     * The sequence number of each group's last offset update. sequence only grows, so a larger
     * number is more recent, and a group that was never updated counts as -1 and comes first.
     */
    private val updated = HashMap<String, Long>()
    private var sequence = 0L

    /** The collection group updated least recently, or null when none has indexes. */
    fun nextCollectionGroup(): String? = offsets.keys.minByOrNull { updated[it] ?: -1 }

    /**
     * A group without an offset starts from NONE.
     */
    fun getMinOffset(collectionGroup: String): IndexOffset = offsets[collectionGroup] ?: IndexOffset.NONE

    /** Indexes each document that exists and drops the entries of those that don't. */
    fun updateIndexEntries(documents: DocumentMap) {
        // A missing or placeholder document drops its entry, so deletes clear the index too.
        for (entry in documents) if (entry.value.exists()) indexed[entry.key] = entry.value else indexed.remove(entry.key)
    }

    fun updateCollectionOffset(collectionGroup: String, offset: IndexOffset) {
        offsets[collectionGroup] = offset
        // Marks the group as the most recently updated, which moves it to the back for
        // nextCollectionGroup().
        updated[collectionGroup] = ++sequence
    }
}

class LocalStore(@JvmField val indexManager: IndexManager, @JvmField val documentsView: LocalDocumentsView)

class BackfillScheduler(@JvmField val localStore: LocalStore)

class LocalStoreProvider(@JvmField val localStore: LocalStore)

/** Indexes the documents of each collection group, up to [maxDocumentsPerRun] a run, every BACKFILL_INTERVAL. */
class IndexBackfiller(
    @JvmField val persistence: local.LocalDatabase,
    @JvmField val scheduler: BackfillScheduler,
    @JvmField val localStoreProvider: LocalStoreProvider,
    @JvmField val maxDocumentsPerRun: Int
) {
    companion object {
        @JvmField
        val BACKFILL_INTERVAL = 60_000L
    }
}

/** Kind 3, the only one: completes the shutdown once every camera is released. */
class CompletionRunnable(@JvmField val kind: Int, private val cameraX: x.CameraXInstance, private val completer: app.futures.Completer) : Runnable {
    override fun run() {
        // Completes with null, so the caller only learns that the shutdown is done.
        completer.set(null)
    }
}
