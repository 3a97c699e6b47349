/*
 * Gathers set mutations of documents and commits them to the store in one call. After commit() the
 * batch refuses any further put or commit, throwing an IllegalStateException.
 */
package shared

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import docs.WriteOptions
import mutation.Mutation
import mutation.SetOp

/** A write batch: its mutations are committed together, once. */
class BatchWriter(@JvmField val store: FirebaseFirestore) {
    @JvmField
    val mutations = ArrayList<Any?>()

    private var committed = false

    fun put(reference: DocumentReference, data: Map<*, *>, options: WriteOptions) {
        store.validateReference(reference)
        checkOpen()
        mutations.add(SetOp(reference.key, data, options))
    }

    fun checkOpen() {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
    }

    fun commit(): Task<Void> {
        checkOpen()
        // This is set before the mutations are handed over, so any later put or commit fails
        // checkOpen instead of sending them again.
        committed = true
        return store.commit(mutations.map { it as Mutation })
    }
}
