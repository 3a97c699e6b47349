/*
 * Keeps the local store in one SQLite file whose five tables onCreate makes at schema version 1,
 * and hands out views over them: one shared DocumentStore for remote documents, plus mutation
 * queues and overlay caches scoped by user id. Mutation lists and document contents are kept as
 * serialized blobs through the MUTATIONS and CONTENTS marshallers. runTransaction commits only
 * when its task returns, and GarbageCollector deletes the remote documents read longest ago.
 */
package local

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.auth.User
import common.Holder
import marshalling.MessageMarshaller
import model.DocumentKey
import mutation.Batch
import mutation.Mutation
import s3.Document
import s3.SnapshotVersion
import t3.Overlay
import y3.ValueSupplier

/** The SQLite database of the local store: migrations, mutation queues, remote documents and overlays. */
class LocalDatabase(context: Context, name: String?) : SQLiteOpenHelper(context, name, null, 1) {
    @JvmField
    val documentStore = DocumentStore(this)

    /**
     * One manager per user, made on first request; indexFor locks this map, so concurrent callers
     * for one user share an instance.
     */
    private val indexManagers = HashMap<User, r3.IndexManager>()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE data_migrations (migration_name TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE mutation_queues (uid TEXT PRIMARY KEY)")
        // Batch ids are unique per user, and SqlMutationQueue reads them back in batch_id order.
        db.execSQL("CREATE TABLE mutations (uid TEXT, batch_id INTEGER, mutations BLOB, PRIMARY KEY (uid, batch_id))")
        // DocumentStore reads null contents as a missing document, and GarbageCollector deletes in
        // ascending read_time order.
        db.execSQL("CREATE TABLE remote_documents (path TEXT PRIMARY KEY, read_time INTEGER, contents BLOB)")
        // saveOverlay's INSERT OR REPLACE relies on this key to overwrite a user's earlier overlay
        // for the same path.
        db.execSQL(
            "CREATE TABLE document_overlays (uid TEXT, path TEXT, largest_batch_id INTEGER, overlay_mutation BLOB, PRIMARY KEY (uid, path))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun query(sql: String) = Query(writableDatabase, sql)

    fun execute(sql: String, vararg args: Any?) = writableDatabase.execSQL(sql, args)

    fun indexFor(user: User): r3.IndexManager = synchronized(indexManagers) { indexManagers.getOrPut(user) { r3.IndexManager() } }

    /**
     * Every user without an id gets the same uid, so those users share one queue; cacheFor does
     * the same.
     */
    fun queueFor(user: User, indexManager: r3.IndexManager): MutationQueue = SqlMutationQueue(writableDatabase, user.id.orEmpty())

    fun cacheFor(user: User) = OverlayCache(writableDatabase, user.id.orEmpty())

    /** Runs [task] in one database transaction. */
    fun runInTransaction(label: String, task: Runnable) {
        runTransaction(label) { task.run() }
    }

    /** Runs [task] in one database transaction and gives its result. */
    fun runTransaction(label: String, task: ValueSupplier): Any? {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // setTransactionSuccessful runs only after task.get() returns; if the task throws,
            // endTransaction in finally rolls the work back.
            return task.get().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }
}

class Query(private val db: SQLiteDatabase, private val sql: String) {
    /**
     * The caller owns the returned cursor and must close it.
     */
    fun open(): Cursor = db.rawQuery(sql, null)

    fun forEach(callback: RowCallback) {
        open().use { while (it.moveToNext()) callback.onRow(it) }
    }
}

/** Kind 1, the only one: sets the flag when the row names the pending BUILD_OVERLAYS migration. */
class RowCallback(private val flag: Array<Boolean>, @JvmField val kind: Int) {
    /**
     * Only column 0 is read, and the flag is never cleared, so one matching row is enough to leave
     * it true.
     */
    fun onRow(row: Cursor) {
        if (row.getString(0) == "BUILD_OVERLAYS") flag[0] = true
    }
}

/**
 * parse casts to ArrayList, so every blob read through MUTATIONS must hold one; saveOverlay wraps
 * its single mutation in a list for this reason.
 */
private val MUTATIONS = MessageMarshaller(ArrayList<Mutation>())
private val CONTENTS = MessageMarshaller(HashMap<String, Any?>())

/** The queue of a user's write batches. */
interface MutationQueue

/** The batches of [uid], stored in SQLite in batch order. */
class SqlMutationQueue(private val db: SQLiteDatabase, private val uid: String) : MutationQueue, Holder {
    @Suppress("UNCHECKED_CAST")
    override fun toList(): ArrayList<Batch> {
        val batches = ArrayList<Batch>()
        db.rawQuery("SELECT batch_id, mutations FROM mutations WHERE uid = ? ORDER BY batch_id", arrayOf(uid)).use {
            while (it.moveToNext()) batches.add(Batch(it.getInt(0), MUTATIONS.parse(it.getBlob(1)) as List<Mutation>))
        }
        return batches
    }
}

/** The remote documents as last read; a stored document without contents is known to be missing. */
class DocumentStore(private val database: LocalDatabase) {
    /**
     * Returns an entry for every key. A row with contents is found, with read_time as both its
     * version and its read time. A row without contents is missing, and a key without a row is a
     * placeholder. An empty key set runs no query and gives an empty map.
     */
    @Suppress("UNCHECKED_CAST")
    fun getAll(keys: Set<*>): Map<DocumentKey, Document> {
        val found = HashMap<DocumentKey, Document>()
        val paths = keys.map { (it as DocumentKey).path }
        if (paths.isNotEmpty()) {
            database.writableDatabase.rawQuery(
                "SELECT path, read_time, contents FROM remote_documents WHERE path IN (${paths.joinToString(",") { "?" }})", paths.toTypedArray()
            ).use {
                while (it.moveToNext()) {
                    val key = DocumentKey(it.getString(0))
                    val time = SnapshotVersion(it.getLong(1))
                    found[key] = it.getBlob(2)?.let { blob -> Document.found(key, time, time, CONTENTS.parse(blob) as Map<String, Any?>) }
                        ?: Document.missing(key, time)
                }
            }
        }
        return keys.associate { (it as DocumentKey).let { key -> key to (found[key] ?: Document.placeholder(key)) } }
    }
}

/** The overlays of [uid]: for each document, the one mutation that turns its remote version into its local view. */
class OverlayCache(private val db: SQLiteDatabase, private val uid: String) {
    fun saveOverlay(key: DocumentKey, overlay: Overlay) {
        db.execSQL(
            "INSERT OR REPLACE INTO document_overlays (uid, path, largest_batch_id, overlay_mutation) VALUES (?, ?, ?, ?)",
            arrayOf(uid, key.path, overlay.batchId, MUTATIONS.stream(arrayListOf(overlay.mutation)))
        )
    }

    /**
     * Null when nothing is stored; otherwise the overlay's mutation is element 0 of the stored
     * list.
     */
    fun getOverlay(key: DocumentKey): Overlay? =
        db.rawQuery("SELECT largest_batch_id, overlay_mutation FROM document_overlays WHERE uid = ? AND path = ?", arrayOf(uid, key.path))
            .use { if (it.moveToFirst()) Overlay(it.getInt(0), (MUTATIONS.parse(it.getBlob(1)) as List<*>)[0] as Mutation) else null }
}

class CollectionResults(@JvmField val documentsRemoved: Int)

/** Garbage collection keeps at most [maxDocuments] remote documents, collecting every [DELAY] milliseconds. */
class CollectionSettings(@JvmField val maxDocuments: Int) {
    companion object {
        /**
         * 5 × 60 × 1000 = 300000 ms, that is, five minutes.
         */
        @JvmField
        val DELAY = 5 * 60 * 1000L
    }
}

/** Removes the remote documents read longest ago beyond the settings' limit. */
class GarbageCollector(@JvmField val persistence: LocalDatabase) {
    fun collect(settings: CollectionSettings): CollectionResults {
        val db = persistence.writableDatabase
        val excess = db.rawQuery("SELECT COUNT(*) FROM remote_documents", null).use { it.moveToFirst(); it.getInt(0) } - settings.maxDocuments
        // With 120 rows and a limit of 100, the 20 rows with the oldest read_time are deleted and
        // 20 is reported. With 80 rows the excess is -20, nothing is deleted and 0 is reported.
        if (excess > 0) {
            db.execSQL(
                "DELETE FROM remote_documents WHERE path IN (SELECT path FROM remote_documents ORDER BY read_time LIMIT ?)", arrayOf(excess)
            )
        }
        return CollectionResults(maxOf(excess, 0))
    }
}
