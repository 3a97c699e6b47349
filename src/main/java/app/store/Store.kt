/*
 * Store error codes, an exception carrying one, events, and listener registration wrappers.
 */
package app.store

enum class StoreErrorCode { CANCELLED, UNKNOWN }

class StoreException(message: String, @JvmField val code: StoreErrorCode) : Exception(message)

class StoreEvent(@JvmField val name: String)

interface StoreListener

class ListenerRegistration(@JvmField val callback: Any)

class ListenerWrapper(@JvmField val registration: ListenerRegistration)
