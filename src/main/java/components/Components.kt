package components

/** A key made of a type and its qualifier. */
data class Qualified(val qualifier: String, val type: Class<*>)

/** The registered instances, by type and by qualified key. */
class ComponentContainer(private val instances: Map<Class<*>, Any>, private val qualified: Map<Qualified, Any>) {
    /**
     * Matches the exact class only; a subtype or an absent type gives null.
     */
    fun get(type: Class<*>): Any? = instances[type]

    /**
     * Keys match when both qualifier and type are equal.
     */
    fun getQualified(key: Qualified): Any? = qualified[key]
}

fun interface ComponentFactory {
    fun createService(container: ComponentContainer): Any?
}

class Component(@JvmField val factory: ComponentFactory)
