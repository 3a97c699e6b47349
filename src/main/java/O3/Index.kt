package O3

class FieldIndex(private val fields: List<IndexedField>) {
    fun v() = fields
}

/** An index field; its value mode [y] is 1 for an ordered field and 2 for an array-contains field. */
class IndexedField(private val fieldPath: String, private val valueMode: Int, private val order: Direction) {
    fun w() = fieldPath

    fun y() = valueMode

    fun x() = order
}

enum class Direction { ASCENDING, DESCENDING }
