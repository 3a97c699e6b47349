/*
 * A single-method interface that applies a function to one untyped value.
 */
package n

fun interface a_2 {
    fun apply(o: Any?): Any?
}
