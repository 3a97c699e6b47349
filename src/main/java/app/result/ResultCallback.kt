/*
 * A single-method callback receiving one result, which may be null.
 */
package app.result

fun interface ResultCallback {
    fun onResult(result: Any?)
}
