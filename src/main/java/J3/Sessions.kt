package J3

import org.json.JSONObject

/** A session event of type [eventType], such as SESSION_START, about the session [sessionData] describes. */
class SessionEvent(@JvmField val eventType: String, @JvmField val sessionData: Map<String, Any?>)

/** Encodes session events as JSON. */
class SessionEventEncoder private constructor() {
    /**
     * Gives one JSON object with the keys event_type and session_data, the data nested as an
     * object.
     */
    fun encode(event: SessionEvent): String = JSONObject().put("event_type", event.eventType).put("session_data", JSONObject(event.sessionData)).toString()

    companion object {
        // The encoder keeps no state, so a single instance is shared.
        @JvmField
        val INSTANCE = SessionEventEncoder()
    }
}
