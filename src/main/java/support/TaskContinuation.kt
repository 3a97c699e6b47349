package support

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import m3.FirestoreErrorCode
import m3.FirestoreException
import rpc.CommitResponse
import x3.Datastore

/** Kind 29, the only one: gives the commit time of a Commit, or rethrows its failure, dropping the token when it was refused. */
class TaskContinuation(private val datastore: Datastore, @JvmField val kind: Int) : Continuation<Any?, Any?> {
    override fun then(task: Task<Any?>): Any? {
        val error = task.exception
        if (error != null) {
            // An UNAUTHENTICATED failure drops the cached token so that it is not reused. The
            // error is rethrown either way.
            if ((error as? FirestoreException)?.code == FirestoreErrorCode.UNAUTHENTICATED) datastore.credentials.invalidateToken()
            throw error
        }
        return datastore.serializer.decodeCommitTime(task.result as CommitResponse)
    }
}
