/*
 * Builds a StringBuilder that starts with three strings, appended in order.
 */
package text

object Builders {
    @JvmStatic
    fun of(a: String, b: String, c: String): StringBuilder = StringBuilder(a).append(b).append(c)
}
