package app.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.client.LocalStore
import app.store.StoreErrorCode
import app.store.StoreException

object LocalPersistence {
    /** Deletes the database files of the instance; a database that is there and can't be deleted throws. */
    @JvmStatic
    fun clear(context: Context, databaseId: String, persistenceKey: String) {
        // The file name is firestore.<persistenceKey>.<databaseId>; key app with id main gives
        // firestore.app.main.
        val path = context.getDatabasePath("firestore.$persistenceKey.$databaseId")
        // A missing database is not an error; deleteDatabase also removes the journal and side
        // files.
        if (path.exists() && !SQLiteDatabase.deleteDatabase(path)) {
            throw StoreException("Failed to clear persistence at $path", StoreErrorCode.UNKNOWN)
        }
    }
}

/** Kind 0 starts the index manager and kind 1 the mutation queue of the local store. */
class StartupTask(private val localStore: LocalStore, private val kind: Int) : Runnable {
    override fun run() {
        // Any kind other than 0 starts the mutation queue.
        if (kind == 0) localStore.indexManager.start() else localStore.mutationQueue.start()
    }
}

/** Kind 1, the only one, sets the index configuration of the local store. */
class IndexConfigTask(private val localStore: LocalStore, private val indexes: List<*>, @JvmField val kind: Int) :
    Runnable {
    override fun run() {
        localStore.indexManager.configure(indexes)
    }
}
