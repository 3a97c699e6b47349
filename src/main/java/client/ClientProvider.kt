package client

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import local.IndexEngine
import remote.RemoteStore
import remote.RemoteStoreTask

class ClientProvider(@JvmField val remoteStore: RemoteStore) {
    private var terminated = false

    /** The local index engine, made by [ensureConfigured]. */
    @JvmField
    var engine: Any? = null

    fun ensureConfigured() {
        synchronized(this) {
            // Checked under the same monitor that terminate sets its flag in, so no engine is made
            // after termination.
            ensureActive()
            // Made only once; later calls keep the first engine.
            if (engine == null) engine = IndexEngine(this, remoteStore.queue)
        }
    }

    fun ensureActive() {
        synchronized(this) { check(!terminated) { "The client has already been terminated" } }
    }

    /** Terminates the client once: its remote store shuts down on its queue. */
    fun terminate(): Task<Void?> {
        synchronized(this) {
            // A repeated call succeeds at once and does not shut down again.
            if (terminated) return Tasks.forResult(null)
            terminated = true
        }
        // Submitted after the lock is released, so the monitor is not held while queueing.
        return remoteStore.queue.submit(RemoteStoreTask(remoteStore, 1))
    }
}
