package u1

import java.io.BufferedReader
import org.json.JSONObject

/** A batch of log events from one source. */
class LogRequest(@JvmField val source: String, @JvmField val events: List<Map<String, Any?>>)

class LogResponse(@JvmField val nextRequestWaitMillis: Long)

/**
 * The whole body is read into memory first; a body that is not a JSON object throws JSONException.
 */
object ResponseParser {
    /** Reads the wait the server asks for before the next request; 0 when it asks none. */
    @JvmStatic
    fun parse(reader: BufferedReader) = LogResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis", 0))
}
