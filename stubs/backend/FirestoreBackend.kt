// Stand-in for the Firestore backend server: it answers Commit calls on this machine, applying the writes to its own
// documents when every precondition holds, and keeps the time each document was last written.
package backend

import m3.FirestoreErrorCode
import m3.FirestoreException
import marshalling.MessageMarshaller
import model.DocumentKey
import mutation.Mutation
import mutation.VerifyMutation
import rpc.CommitRequest
import rpc.CommitResponse

class FirestoreBackend : (String, ByteArray) -> ByteArray {
    @JvmField
    var documents = HashMap<DocumentKey, Map<String, Any?>>()

    private val versions = HashMap<DocumentKey, Long>()
    private var time = 0L

    override fun invoke(method: String, request: ByteArray): ByteArray = synchronized(this) {
        if (method != "google.firestore.v1.Firestore/Commit") throw FirestoreException("Unknown method $method", FirestoreErrorCode.UNKNOWN)
        val writes = (REQUESTS.parse(request) as CommitRequest).writes.map { it as Mutation }
        val next = HashMap(documents)
        for (write in writes) {
            write.precondition.check(write.key, next[write.key], versions[write.key] ?: 0L)
            write.applyTo(next)
        }
        time++
        writes.filter { it !is VerifyMutation }.forEach { versions[it.key] = time }
        documents = next
        RESPONSES.stream(CommitResponse(time))
    }

    private companion object {
        val REQUESTS = MessageMarshaller(CommitRequest.getDefaultInstance())
        val RESPONSES = MessageMarshaller(CommitResponse.getDefaultInstance())
    }
}
