package N2

/** Builds a component, taking what it depends on from the container. */
fun interface e_2 {
    fun o(container: v_2): Any?
}

/** The lookup key of a component type. */
data class t_2(val type: Class<*>) {
    companion object {
        @JvmStatic
        fun a(type: Class<*>) = t_2(type)
    }
}

/** The components that factories can depend on, by key. */
class v_2(private val components: Map<t_2, Set<Any?>>) {
    /** Every component registered under [key]; none gives an empty set. */
    fun e(key: t_2): Set<Any?> = components[key].orEmpty()
}
