package app.crash

import app.keys.UserMetadata
import java.io.File
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/** Writes a session's crash metadata as JSON files in [root]/<session id>. */
class MetaDataStore(private val root: File) {
    /**
     * A null user id is written as JSON null, so the userId key is always present.
     */
    fun writeUserData(sessionId: String, userId: String?) =
        write(sessionId, "user-data", JSONObject().put("userId", userId ?: JSONObject.NULL))

    /**
     * Internal keys go to their own file, so they never overwrite the user's keys.
     */
    fun writeKeyData(sessionId: String, keys: Map<String, String>, isInternal: Boolean) =
        write(sessionId, if (isInternal) "internal-keys" else "keys", JSONObject(keys))

    /**
     * Creates the session directory first; each write replaces the whole file.
     */
    private fun write(sessionId: String, name: String, json: JSONObject) =
        File(root, sessionId).apply { mkdirs() }.resolve(name).writeText(json.toString())
}

class KeysMap {
    @JvmField
    val keys = HashMap<String, String>()
}

/** The custom keys of [metadata]'s session; a marked [map] is waiting to be written. */
class SerializableKeysMap(@JvmField val metadata: UserMetadata, @JvmField val isInternal: Boolean) {
    @JvmField
    val map = AtomicMarkableReference(KeysMap(), false)

    @JvmField
    val queuedSerializer = AtomicReference<Runnable?>()
}
