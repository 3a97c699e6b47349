/*
 * Persists pending events and per-source drop counts in a version-1 SQLite database. onCreate
 * makes four tables: transport contexts, events linked to a context by context_id, metadata rows
 * linked to an event by event_id, and drop counts keyed by log source and reason. loadEvents reads
 * one context's events in _id order on the database it is given, while recordLogEventDropped works
 * on the writable database from getDatabase.
 */
package eventstore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import metrics.DropReason
import transport.TransportContext

fun interface DatabaseFunction {
    fun queryEvents(database: Any?): Any?
}

data class Metadata(val name: String, val value: String)

/** A logged event: its transport, payload and metadata. */
class Event(@JvmField val transportName: String, @JvmField val payload: ByteArray, @JvmField val metadata: Map<String, String>) {
    /**
     * Copies the metadata into a new map, so adding to the builder leaves this event's map
     * unchanged.
     */
    fun toBuilder() = Builder(transportName, payload, LinkedHashMap(metadata))

    class Builder(private val transportName: String, private val payload: ByteArray, private val metadata: LinkedHashMap<String, String>) {
        // A repeated name replaces the earlier value.
        fun addMetadata(name: String, value: String) = apply { metadata[name] = value }

        fun build() = Event(transportName, payload, metadata)
    }
}

class PersistedEvent(@JvmField val id: Long, @JvmField val transportContext: TransportContext, @JvmField val event: Event)

class EventStoreConfig(@JvmField val loadBatchSize: Int)

/** The SQLite store of events waiting to be sent, and of the counts of dropped events. */
open class EventStore(context: Context, name: String?, @JvmField val config: EventStoreConfig) :
    SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL, payload BLOB NOT NULL)")
        db.execSQL("CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun getDatabase(): SQLiteDatabase = writableDatabase

    /** The first [limit] events of exactly [context], without their metadata. */
    fun loadEvents(db: SQLiteDatabase, context: TransportContext, limit: Int): ArrayList<PersistedEvent> {
        // A context with extras matches only rows whose extras column holds the same Base64 text;
        // without extras the query uses IS NULL and binds nothing for it.
        val extras = context.extras?.let { Base64.encodeToString(it, Base64.DEFAULT) }
        // A null extras is dropped so the arguments match the placeholders; priority is bound as
        // its ordinal, e.g. no extras, ordinal 0 and limit 200 give three arguments ending "0",
        // "200".
        val args = listOfNotNull(context.backendName, context.priority.ordinal.toString(), extras, limit.toString()).toTypedArray()
        val events = ArrayList<PersistedEvent>()
        db.rawQuery(
            "SELECT e._id, e.transport_name, e.payload FROM events AS e, transport_contexts AS t WHERE e.context_id = t._id " +
                "AND t.backend_name = ? AND t.priority = ? AND t.extras " + (if (extras == null) "IS NULL" else "= ?") +
                " ORDER BY e._id LIMIT ?",
            args
        ).use { while (it.moveToNext()) events.add(PersistedEvent(it.getLong(0), context, Event(it.getString(1), it.getBlob(2), emptyMap()))) }
        return events
    }

    /**
     * The INSERT OR IGNORE creates the (source, reason) row at zero only when it is missing, so
     * the UPDATE then finds a row to add to; calls with 3 then 2 leave 5.
     */
    fun recordLogEventDropped(count: Long, reason: DropReason, logSource: String) {
        val db = getDatabase()
        db.execSQL(
            "INSERT OR IGNORE INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES (?, ?, 0)",
            arrayOf(logSource, reason.ordinal)
        )
        db.execSQL(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
            arrayOf(count, logSource, reason.ordinal)
        )
    }

    /**
     * An empty list gives "()".
     */
    companion object {
        /** The ids as an SQL list, such as "(1,2,3)". */
        @JvmStatic
        fun toIdList(ids: Iterable<*>): String = ids.joinToString(",", "(", ")")
    }
}
