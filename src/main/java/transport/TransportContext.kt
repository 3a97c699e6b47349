package transport

import priority.Priority

/** Where events go: a backend, its extras and a priority. */
class TransportContext(@JvmField val backendName: String, @JvmField val extras: ByteArray?, @JvmField val priority: Priority) {
    /**
     * The name and the same extras array are passed on; only the priority differs.
     */
    fun withPriority(priority: Priority) = TransportContext(backendName, extras, priority)
}
