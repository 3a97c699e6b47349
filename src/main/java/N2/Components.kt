package N2

/** Builds a component, taking what it depends on from the container. */
fun interface ComponentFactory {
    /**
     * Dependencies are read from the container passed in.
     */
    fun o(container: ComponentContainer): Any?
}

/** The lookup key of a component type. */
data class ComponentKey(val type: Class<*>) {
    companion object {
        /**
         * Data-class keys made from the same class are equal, so either key finds the same
         * components in ComponentContainer.
         */
        @JvmStatic
        fun of(type: Class<*>) = ComponentKey(type)
    }
}

/** The components that factories can depend on, by key. */
class ComponentContainer(private val components: Map<ComponentKey, Set<Any?>>) {
    /** Every component registered under [key]; none gives an empty set. */
    fun setOf(key: ComponentKey): Set<Any?> = components[key].orEmpty()
}
