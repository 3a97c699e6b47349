/*
 * A single-method function type that maps any value to any value.
 */
package n

fun interface Mapper {
    fun map(value: Any?): Any?
}
