package app.keys

import app.crash.MetaDataStore
import java.util.concurrent.atomic.AtomicMarkableReference

/** The crash metadata of session [sessionId]; a marked [userId] is waiting to be written to [store]. */
class UserMetadata(@JvmField val sessionId: String, @JvmField val store: MetaDataStore) {
    /**
     * Starts null and unmarked, so nothing is waiting to be written.
     */
    @JvmField
    val userId = AtomicMarkableReference<String?>(null, false)
}
