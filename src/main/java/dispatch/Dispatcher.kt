/*
 * An open, memberless context element to extend, and a single-method action interface.
 */
package dispatch

import context.ContextElement

open class Dispatcher : ContextElement

fun interface DeferredAction {
    fun perform()
}
