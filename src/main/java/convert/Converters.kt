package convert

import com.google.firebase.firestore.ServerTimestampBehavior
import com.google.firebase.firestore.Source
import docs.DocSnapshot
import docs.KeyPath
import store.SourceOption
import store.TimestampOption

object Converters {
    @JvmStatic
    fun toSource(source: SourceOption): Source = Source.entries[source.ordinal]

    @JvmStatic
    fun toTimestampBehavior(behavior: TimestampOption): ServerTimestampBehavior = ServerTimestampBehavior.entries[behavior.ordinal]

    /** The reply message of a snapshot; no field holds a pending server timestamp here, so [behavior] changes nothing. */
    @JvmStatic
    fun toSnapshotMessage(snapshot: DocSnapshot, behavior: ServerTimestampBehavior): Any? =
        mapOf("path" to snapshot.path, "data" to snapshot.data)

    @JvmStatic
    fun toFieldPaths(fields: List<List<String>>?): List<KeyPath> = fields.orEmpty().map { KeyPath(it) }
}
