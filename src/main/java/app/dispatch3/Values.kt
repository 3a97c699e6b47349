/*
 * Callback interfaces for observed values and named config events, plus a use case's attached and
 * active flags.
 */
package app.dispatch3

import app.observable.ObservedValue

fun interface ValueObserver {
    fun onValue(value: ObservedValue)
}

fun interface ConfigListener {
    fun onConfigEvent(event: ConfigEvent)
}

class ConfigEvent(@JvmField val name: String)

class UseCaseState(@JvmField var attached: Boolean, @JvmField var active: Boolean)
