package store

/**
 * CACHE reads only local data, and SERVER only the backend.
 */
enum class SourceOption { SERVER_AND_CACHE, SERVER, CACHE }

/**
 * Decides how server timestamps that are still pending are read.
 */
enum class TimestampOption { NONE, ESTIMATE, PREVIOUS }

/** Write options: merge everything, or only the listed field paths. */
class DocumentOption(@JvmField val merge: Boolean?, @JvmField val mergeFields: List<List<String>>?)

class DocumentRequest(
    @JvmField val path: String,
    @JvmField val data: Map<Any?, Any?>?,
    @JvmField val options: DocumentOption,
    @JvmField val source: SourceOption,
    @JvmField val timestampBehavior: TimestampOption
)

/** Index management requests, by ordinal: automatic indexing on, off, and delete all indexes. */
enum class IndexRequest { ENABLE_INDEX_AUTO_CREATION, DISABLE_INDEX_AUTO_CREATION, DELETE_ALL_INDEXES }

enum class WriteType { GET, UPDATE, SET, DELETE }
