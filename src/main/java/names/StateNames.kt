package names

object StateNames {
    private val NAMES = listOf("NOT_INITIALIZED", "INITIALIZING", "PENDING_RELEASE", "READY", "RELEASED")

    /** The name of an encoder session state. */
    @JvmStatic
    fun nameOf(state: Int): String = NAMES.getOrNull(state - 1) ?: "null"
}
