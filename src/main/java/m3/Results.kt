/*
 * Value holders for document reads, snapshots, queries and listen results, each tied to a
 * FirebaseFirestore instance; only QueryFilter has behavior.
 */
package m3

import com.google.firebase.firestore.FirebaseFirestore
import model.DocumentKey
import p3.ViewSnapshot
import s3.Document

class ReadRequest(@JvmField val firestore: FirebaseFirestore, @JvmField val key: DocumentKey)

class DocumentLookup(@JvmField val firestore: FirebaseFirestore)

/** A snapshot of one document; [document] is null when it doesn't exist. */
class DocumentSnapshotResult(
    @JvmField val firestore: FirebaseFirestore,
    @JvmField val key: DocumentKey,
    @JvmField val document: Document?,
    @JvmField val fromCache: Boolean,
    @JvmField val hasPendingWrites: Boolean
)

/** A query: the documents whose [field] equals [value]. */
class Query(@JvmField val field: String, @JvmField val value: Any?)

class FirestoreTarget(@JvmField val query: Query, @JvmField val firestore: FirebaseFirestore)

class WatchResult(@JvmField val target: FirestoreTarget, @JvmField val snapshot: ViewSnapshot?, @JvmField val firestore: FirebaseFirestore)

class QueryFilter(@JvmField val query: Query) {
    /**
     * Keeps the documents whose field equals the value. A document with null data, or without the
     * field, compares as null, so it matches a null value.
     */
    fun filterDocuments(documents: List<Document>): List<Document> = documents.filter { it.data?.get(query.field) == query.value }
}
