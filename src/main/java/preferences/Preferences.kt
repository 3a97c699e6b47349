/*
 * Wraps a map of preference values and returns that same map unchanged.
 */
package preferences

class Preferences(private val values: Map<String, Any?>) {
    fun asMap(): Map<String, Any?> = values
}
