/*
 * A callback that takes one result of any type, possibly null.
 */
package w0

fun interface ResultCallback {
    fun invoke(result: Any?)
}
