package v1

import priority.Priority
import transport.TransportContext

object TransportContexts {
    @JvmStatic
    fun builder() = Builder()

    /** Builds a transport context from a backend name, a [priority] and [extras], which may be null. */
    class Builder {
        private var backendName: String? = null

        @JvmField
        var priority: Priority? = null

        @JvmField
        var extras: ByteArray? = null

        fun setBackendName(backendName: String?) = apply { this.backendName = backendName }

        // Backend name and priority must be set, or checkNotNull throws IllegalStateException;
        // extras may stay null.
        fun build() = TransportContext(checkNotNull(backendName) { "Missing backend name" }, extras, checkNotNull(priority) { "Missing priority" })
    }
}
