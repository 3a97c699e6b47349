package O3

class g(private val fields: List<e_2>) {
    fun v() = fields
}

/** An index field; its value mode [y] is 1 for an ordered field and 2 for an array-contains field. */
class e_2(private val fieldPath: String, private val valueMode: Int, private val order: d_2) {
    fun w() = fieldPath

    fun y() = valueMode

    fun x() = order
}

enum class d_2 { ASCENDING, DESCENDING }
