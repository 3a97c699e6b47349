/*
 * Declares a single-method interface that returns a value of any type.
 */
package functions

fun interface Supplier {
    fun invoke(): Any?
}
