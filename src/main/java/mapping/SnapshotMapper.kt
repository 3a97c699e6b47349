/*
 * Converts a snapshot to its message form using ServerTimestampBehavior.NONE; a null snapshot
 * gives null.
 */
package mapping

import com.google.firebase.firestore.ServerTimestampBehavior
import convert.Converters
import snapshots.Snapshot

object SnapshotMapper {
    @JvmStatic
    fun toMap(snapshot: Snapshot?): Any? = snapshot?.let { Converters.toSnapshotMessage(it, ServerTimestampBehavior.NONE) }
}
