/*
 * Maps encoder state codes 1 to 9 to names; any other code gives the string "null".
 */
package app.names

object StateNames {
    private val NAMES = listOf(
        "CONFIGURED", "STARTED", "PAUSED", "STOPPING", "PENDING_START", "PENDING_START_PAUSED", "PENDING_RELEASE",
        "ERROR", "RELEASED"
    )

    @JvmStatic
    fun nameOf(state: Int): String = NAMES.getOrNull(state - 1) ?: "null"
}
