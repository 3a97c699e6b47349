/*
 * Sealed states: holding data, failed finally, failed reading, or not yet initialised.
 */
package app.datastore

typealias SuspendAction = suspend () -> Any?

sealed class State

class Data(@JvmField val value: Any?) : State()

class Final(@JvmField val finalException: Throwable) : State()

class ReadException : State()

object UnInitialized : State()
