package O3

/**
 * The list order of the fields is the order of the index.
 */
class FieldIndex(val fields: List<IndexedField>)

/** An index field; its [valueMode] is 1 for an ordered field and 2 for an array-contains field. */
class IndexedField(val fieldPath: String, val valueMode: Int, val order: Direction)

enum class Direction { ASCENDING, DESCENDING }
