package rpc

import app.futures.Completer
import com.google.common.util.concurrent.ListenableFuture
import futures.Resolver
import grpc.MethodDescriptor
import java.io.Serializable

/** A Commit request: the database and its writes. */
class CommitRequest private constructor(@JvmField var database: String, @JvmField val writes: ArrayList<Any?>) : Serializable {
    /**
     * The copy gets a new writes list, so adding to one does not change the other. The write
     * objects themselves are shared.
     */
    fun copy() = CommitRequest(database, ArrayList(writes))

    /** Builds a request; [copyOnWrite] gives it its own copy of the message before each change. */
    class Builder(@JvmField var instance: CommitRequest) {
        private var copied = false

        fun copyOnWrite() {
            // Copies once only; after that, changes go to the builder's own copy.
            if (!copied) {
                instance = instance.copy()
                copied = true
            }
        }

        // Gives the instance itself, so a builder that never copied returns DEFAULT.
        fun build(): Any? = instance
    }

    companion object {
        private val DEFAULT = CommitRequest("", ArrayList())

        @JvmStatic
        fun getDefaultInstance() = DEFAULT

        /**
         * Every builder starts from the shared DEFAULT. Call copyOnWrite() before any change, or
         * every later builder sees it.
         */
        @JvmStatic
        fun newBuilder() = Builder(DEFAULT)

        @JvmStatic
        fun setDatabase(message: CommitRequest, database: String) {
            // Changes message in place; pass the builder's copied instance.
            message.database = database
        }

        @JvmStatic
        fun addWrites(message: CommitRequest, write: Any?) {
            message.writes.add(write)
        }
    }
}

/** The answer to a Commit: the time it was applied at. */
class CommitResponse(@JvmField val commitTime: Long) : Serializable {
    companion object {
        @JvmStatic
        fun getDefaultInstance() = CommitResponse(0)
    }
}

object ServiceMethods {
    @JvmStatic
    @Volatile
    var commitMethod: MethodDescriptor? = null

    /** The future that [resolver] completes. */
    @JvmStatic
    fun toListenableFuture(resolver: Resolver): ListenableFuture<*> = adapters.FutureAdapter.toFuture { resolver.initRenderer(it) }
}
