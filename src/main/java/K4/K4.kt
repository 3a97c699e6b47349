package K4

import base.Support
import com.google.android.gms.tasks.Tasks
import firestoreplugin.FirestorePlugin
import firestoreplugin.PigeonApp
import flutter.ResultCollector
import store.SourceOption
import store.TimestampOption

/** Where a read looks, and how it shows server timestamps that are still pending. */
class GetOptions(@JvmField val source: SourceOption, @JvmField val serverTimestampBehavior: TimestampOption)

/** Kind 1, the only one: waits for the pending writes of the app's Firestore, then replies to the collector. */
class PendingWritesTask(@JvmField val kind: Int, private val target: Any?, private val argument: Any?) : Runnable {
    override fun run() {
        // Cast before the try, because errors are reported through this collector.
        val cb = argument as ResultCollector
        try {
            // Blocks until every write pending at the time of the call is acknowledged, so this
            // must run off the main thread.
            Tasks.await(FirestorePlugin.getFirestore(target as PigeonApp).waitForPendingWrites())
            cb.success()
        } catch (e: Exception) {
            // Every failure is reported to the collector, including a failed or interrupted wait.
            Support.sendError(cb, e)
        }
    }
}
