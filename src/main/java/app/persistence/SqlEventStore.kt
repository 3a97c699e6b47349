/*
 * Reads the transport contexts that have stored events and runs critical sections in one database
 * transaction. The query picks only contexts whose ID appears in the events table.
 * runCriticalSection commits only when the section returns without throwing.
 */
package app.persistence

import android.content.Context
import android.util.Base64
import app.sync.SyncGuard
import eventstore.EventStoreConfig
import priority.Priority
import synchronization.CriticalSection
import transport.TransportContext

interface EventStore {
    /** The transport contexts that have events waiting. */
    fun loadActiveContexts(): List<TransportContext>
}

class SqlEventStore(context: Context, name: String?, config: EventStoreConfig) :
    eventstore.EventStore(context, name, config), EventStore, SyncGuard {
    override fun loadActiveContexts(): List<TransportContext> =
        getDatabase().rawQuery("SELECT backend_name, priority, extras FROM transport_contexts WHERE _id IN (SELECT context_id FROM events)", null).use {
            val contexts = ArrayList<TransportContext>()
            while (it.moveToNext()) {
                // Extras are stored as Base64; a null column stays null.
                val extras = it.getString(2)?.let { e -> Base64.decode(e, Base64.DEFAULT) }
                // The priority column is an ordinal into the Priority entries, so an out-of-range
                // value throws.
                contexts.add(TransportContext(it.getString(0), extras, Priority.entries[it.getInt(1)]))
            }
            contexts
        }

    /** Runs [section] once inside one exclusive transaction, committed when it returns. */
    fun runCriticalSection(section: CriticalSection): Any? {
        val db = getDatabase()
        db.beginTransaction()
        try {
            return section.run().also { db.setTransactionSuccessful() }
        } finally {
            // Ending without success rolls back.
            db.endTransaction()
        }
    }
}
