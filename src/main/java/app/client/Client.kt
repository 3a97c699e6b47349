package app.client

import app.auth.User
import app.model.DocumentKeys
import app.mutation.MutationBatch
import app.store.StoreException
import app.store.StoreListener
import com.google.android.gms.tasks.TaskCompletionSource
import remote.RemoteStore

class MutationQueue {
    @JvmField
    val batches = ArrayList<MutationBatch>()

    var started = false
        private set

    fun start() {
        started = true
    }

    /** The largest id of a batch still queued, or -1 when none is. */
    fun highestPendingBatchId(): Int = batches.maxOfOrNull { it.batchId } ?: -1

    /**
     * A copy, so later changes to the queue don't change the returned list.
     */
    fun allBatches(): List<MutationBatch> = ArrayList(batches)
}

class IndexManager {
    var started = false
        private set

    var indexes: List<*> = emptyList<Any?>()
        private set

    fun start() {
        started = true
    }

    fun configure(indexes: List<*>) {
        // Copies the list, so later changes to the caller's list don't reach the manager.
        this.indexes = ArrayList(indexes)
    }
}

/** In-memory local persistence: the remote documents, and a mutation queue and index manager per user. */
class Persistence {
    @JvmField
    val remoteDocuments = HashMap<String, Any?>()

    private val queues = HashMap<User, MutationQueue>()
    private val indexManagers = HashMap<User, IndexManager>()

    /**
     * Each user gets one queue, made on first request and reused afterwards.
     */
    fun mutationQueue(user: User): MutationQueue = queues.getOrPut(user) { MutationQueue() }

    fun indexManager(user: User): IndexManager = indexManagers.getOrPut(user) { IndexManager() }

    /** Runs [task] as one transaction; transactions never interleave. */
    fun runTransaction(action: String, task: Runnable): Any? = synchronized(this) { task.run() }
}

class LocalDocuments(private val persistence: Persistence) {
    /**
     * Keys with no remote document map to null, so every key appears in the result.
     */
    fun getDocuments(keys: DocumentKeys): Map<String, Any?> = keys.associateWith { persistence.remoteDocuments[it] }
}

class LocalStore(@JvmField val persistence: Persistence, user: User) {
    @JvmField
    var mutationQueue = persistence.mutationQueue(user)

    @JvmField
    var indexManager = persistence.indexManager(user)

    @JvmField
    val documents = LocalDocuments(persistence)

    /**
     * Switches to the new user's queue and index manager. The old user's stay in persistence and
     * are reused when that user returns.
     */
    fun changeUser(user: User) {
        mutationQueue = persistence.mutationQueue(user)
        indexManager = persistence.indexManager(user)
    }
}

class SyncEngine(@JvmField val localStore: LocalStore, @JvmField val remoteStore: RemoteStore, @JvmField var currentUser: User) {
    /** The tasks waiting for every write up to a batch, by that batch's id. */
    @JvmField
    val pendingWriteTasks = HashMap<Int, MutableList<TaskCompletionSource<Any?>>>()

    /** Listeners of the views, each given the documents whose local view changed. */
    @JvmField
    val viewListeners = ArrayList<(Map<String, Any?>) -> Unit>()

    fun emitChanges(documents: Map<String, Any?>, remoteEvent: Any?) {
        // Every listener gets the same map. remoteEvent is not passed on.
        viewListeners.forEach { it(documents) }
    }
}

/** A listener of the snapshots-in-sync event. */
fun interface SyncListener : StoreListener {
    /**
     * value is typed Void?, so it carries nothing; only error tells whether the event failed.
     */
    fun onEvent(value: Void?, error: StoreException?)
}

class EventManager {
    /**
     * A set, so registering the same listener twice keeps only one.
     */
    @JvmField
    val listeners = HashSet<StoreListener>()
}

class ImageReprocessor {
    var released = false
        private set

    /**
     * Only marks the reprocessor released; calling this again changes nothing.
     */
    fun release() {
        released = true
    }
}
