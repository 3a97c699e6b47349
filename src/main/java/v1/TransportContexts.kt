package v1

import priority.Priority
import transport.TransportContext

object TransportContexts {
    @JvmStatic
    fun a() = Builder()

    /** Builds a transport context from a backend name, a priority ([d]) and extras ([b], which may be null). */
    class Builder {
        private var backendName: String? = null

        @JvmField
        var d: Priority? = null

        @JvmField
        var b: ByteArray? = null

        fun N(backendName: String?) = apply { this.backendName = backendName }

        fun u() = TransportContext(checkNotNull(backendName) { "Missing backend name" }, b, checkNotNull(d) { "Missing priority" })
    }
}
