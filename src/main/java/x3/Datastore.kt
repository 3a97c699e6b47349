package x3

import async.AsyncQueue
import com.google.android.gms.tasks.Task
import grpc.Channel
import mutation.Mutation
import rpc.CommitResponse

class CredentialsProvider {
    /**
     * Volatile, so a token set or cleared on one thread is seen by readers on others.
     */
    @JvmField
    @Volatile
    var token: String? = null

    fun invalidateToken() {
        token = null
    }
}

/** Turns writes into their wire form, which here is the serialised mutation itself. */
class RemoteSerializer(@JvmField val databaseName: String) {
    /**
     * Returns the mutation object itself, with no conversion.
     */
    fun encodeMutation(mutation: Mutation): Any? = mutation

    fun decodeCommitTime(response: CommitResponse): Long = response.commitTime
}

/** Makes calls once [channelTask] gives the channel. */
class CallProvider(@JvmField val channelTask: Task<Channel>, @JvmField val asyncQueue: AsyncQueue)

class GrpcConnection(@JvmField val callProvider: CallProvider, @JvmField val asyncQueue: AsyncQueue)

class Datastore(
    @JvmField val serializer: RemoteSerializer,
    @JvmField val channel: GrpcConnection,
    @JvmField val asyncQueue: AsyncQueue,
    @JvmField val credentials: CredentialsProvider
)
