package F1

import priority.Priority

/**
 * Values are ordinals, so reordering the Priority entries changes what stored numbers mean.
 */
object PriorityMapping {
    /** The priority stored as [value], its ordinal. */
    @JvmStatic
    fun valueOf(value: Int): Priority = Priority.entries.getOrNull(value) ?: throw IllegalArgumentException("Unknown Priority for value $value")
}
