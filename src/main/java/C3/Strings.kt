/*
 * Joins three strings in order, with no separator between them.
 */
package C3

object Strings {
    @JvmStatic
    fun concat(a: String, b: String, c: String) = a + b + c
}
