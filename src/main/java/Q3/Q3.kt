package Q3

import com.google.common.util.concurrent.ListenableFuture
import g0.CompletionHandler

object CallbackFutures {
    @JvmStatic
    fun futureOf(handler: CompletionHandler): ListenableFuture<*> = adapters.FutureAdapter.toFuture(handler)
}

/** A document on the wire; a missing one has no fields. */
class WireDocument(@JvmField val name: String, @JvmField val fields: Map<String, Any?>?, @JvmField val updateTimeMicros: Long)

/** The documents of a lookup, all read at [readTimeMicros]. */
class DocumentsResponse(private val readTimeMicros: Long, private val documents: List<WireDocument>) {
    /**
     * One read time, in microseconds, for every document of the response.
     */
    fun getReadTime() = readTimeMicros

    fun getDocumentsCount() = documents.size

    fun getDocuments(index: Int) = documents[index]
}
