package pipeline

enum class SortOrder { ASCENDING, DESCENDING }

class Field(private val name: String) {
    /**
     * The name goes into SQL as it stands.
     */
    fun sql(): String = name
}

class OrderTerm(@JvmField val expression: Field, @JvmField val direction: SortOrder)

class Stage(private val name: String, private val args: List<Any?>) {
    /** The stage in its wire form: its name and arguments. */
    fun build(): Any? = mapOf("name" to name, "args" to args)
}
