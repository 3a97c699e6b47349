package J3

import org.json.JSONObject

/** A session event of type [eventType], such as SESSION_START, about the session [sessionData] describes. */
class O_2(@JvmField val eventType: String, @JvmField val sessionData: Map<String, Any?>)

/** Encodes session events as JSON. */
class P_2 private constructor() {
    fun g(event: O_2): String = JSONObject().put("event_type", event.eventType).put("session_data", JSONObject(event.sessionData)).toString()

    companion object {
        @JvmField
        val b = P_2()
    }
}
