// Stands in for the Firestore SDK's instance handle: its documents live in memory here, and writes apply to them.
package com.google.firebase.firestore

import android.content.Context
import cache.IndexManagerHandle
import client.ClientProvider
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import docs.DocSnapshot
import docs.KeyPath
import docs.WriteOptions
import local.IndexEngine
import model.DocumentKey
import mutation.Condition
import mutation.DeleteOp
import mutation.Mutation
import mutation.PatchOp
import mutation.SetOp
import org.json.JSONObject
import remote.RemoteStore
import remote.RemoteStoreTask
import util.UpdateArgs

enum class Source { DEFAULT, SERVER, CACHE }

enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

/** [cacheSettings] is a docs.PersistentCache when the cache persists; without one, [persistenceEnabled] decides. */
class FirestoreSettings(@JvmField val cacheSettings: Any?, @JvmField val persistenceEnabled: Boolean)

class ParsedUpdate(@JvmField val data: Map<KeyPath, Any?>, @JvmField val mask: List<KeyPath>, @JvmField val transforms: List<Any?>)

class UpdateParser {
    /** Reads alternating field path and value entries. */
    fun parseUpdate(args: List<Any?>): ParsedUpdate {
        val data = LinkedHashMap<KeyPath, Any?>()
        for (i in args.indices step 2) {
            data[args[i] as? KeyPath ?: KeyPath.parse(args[i] as String)] = args[i + 1]
        }
        // Sentinel values such as server timestamps stay in the data as given, while Firestore
        // turns them into transforms.
        return ParsedUpdate(data, data.keys.toList(), emptyList())
    }
}

class DocumentReference(@JvmField val firestore: FirebaseFirestore, @JvmField val key: DocumentKey) {
    /**
     * The source is ignored. In Firestore, CACHE fails for an uncached document and SERVER fails
     * offline.
     */
    fun fetch(source: Source): Task<Any?> = Tasks.forResult(DocSnapshot(key.path, firestore.documents[key]))

    /** Updates fields of a document that must exist. */
    fun modify(field: KeyPath, value: Any?, vararg more: Any?): Task<Void> {
        val update = firestore.userDataReader.parseUpdate(UpdateArgs.collect(field, value, arrayOf(*more)))
        return firestore.commit(listOf(PatchOp(key, update.data, update.mask, Condition.exists(true), update.transforms)))
    }

    fun remove(): Task<Void> = firestore.commit(listOf(DeleteOp(key, Condition.NONE)))

    fun write(data: Map<*, *>, options: WriteOptions): Task<Void> = firestore.commit(listOf(SetOp(key, data, options)))
}

class FirebaseFirestore(@JvmField val context: Context, @JvmField val databaseId: String, @JvmField val persistenceKey: String) {
    @JvmField
    val client = ClientProvider(RemoteStore())

    @JvmField
    var settings = FirestoreSettings(null, true)

    @JvmField
    val userDataReader = UpdateParser()

    @JvmField
    var persistentCacheIndexManager: IndexManagerHandle? = null

    /** The stored documents by path. */
    @JvmField
    val documents = HashMap<DocumentKey, Map<String, Any?>>()

    /** The named queries of the loaded bundles: each reads the collection at its path. */
    @JvmField
    val namedQueries = HashMap<String, String>()

    /** Terminates this instance. */
    fun terminate(): Task<Void?> = client.terminate()

    /** Enables the network. */
    fun enableNetwork(): Task<Void?> {
        client.ensureActive()
        return client.remoteStore.queue.submit(RemoteStoreTask(client.remoteStore, 0))
    }

    fun document(path: String): DocumentReference {
        require(path.split('/').size % 2 == 0 && "" !in path.split('/')) { "Invalid document path: $path" }
        return DocumentReference(this, DocumentKey(path))
    }

    /** Sets the index configuration of the client's index engine from its JSON form. */
    fun setIndexConfiguration(json: String): Task<Void> {
        val parsed = try {
            val list = JSONObject(json).optJSONArray("indexes")
            List(list?.length() ?: 0) { list!!.get(it) }
        } catch (e: Exception) {
            return Tasks.forException(IllegalArgumentException("Failed to parse index configuration", e))
        }
        client.ensureConfigured()
        val engine = client.engine as IndexEngine
        synchronized(engine.indexes) {
            engine.indexes.clear()
            engine.indexes.addAll(parsed)
        }
        return Tasks.forResult(null)
    }

    /** The documents directly in [collection], in path order. */
    fun query(collection: String, source: Source): Task<List<DocSnapshot>> =
        synchronized(documents) {
            // The source is ignored here too, while Firestore fails a SERVER query when offline.
            Tasks.forResult(documents.keys.filter { it.path.substringBeforeLast('/') == collection }.sortedBy { it.path }.map { DocSnapshot(it.path, documents[it]) })
        }

    /** Completes once the work queued before it is done. */
    fun waitForPendingWrites(): Task<Void?> {
        client.ensureActive()
        return client.remoteStore.queue.submit {}
    }

    /** Checks that [reference] belongs to this instance. */
    fun validateReference(reference: DocumentReference) {
        require(reference.firestore === this) { "Provided document reference is from a different Cloud Firestore instance." }
    }

    /** Applies [mutations] together: when one fails, none is applied. */
    fun commit(mutations: List<Mutation>): Task<Void> =
        synchronized(documents) {
            val next = HashMap(documents)
            try {
                mutations.forEach { it.applyTo(next) }
            } catch (e: Exception) {
                return Tasks.forException(e)
            }
            documents.clear()
            documents.putAll(next)
            Tasks.forResult(null)
        }
}
