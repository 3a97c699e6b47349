/*
 * Wraps one item in an immutable single-element list.
 */
package d2

object ListUtils {
    @JvmStatic
    fun <T> listOf(item: T): List<T> = java.util.Collections.singletonList(item)
}
