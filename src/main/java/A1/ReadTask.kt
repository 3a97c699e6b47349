package A1

import K4.GetOptions
import bridge.CallResult
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ServerTimestampBehavior
import com.google.firebase.firestore.Source
import convert.Converters
import docs.DocSnapshot
import docs.StoreException
import firestoreplugin.FirestorePlugin
import firestoreplugin.PigeonApp
import reporting.PluginUtils

/**
 * Reads documents of the app [a]'s Firestore and replies with their snapshots. Kind 6 runs the named query [b] with
 * the get options [d] and replies to [c]; kind 5 runs the pipeline of stages [b] (its execute options [c] change nothing here) and replies to
 * [d]. A stage is {"stage": "collection", "path": …} or {"stage": "limit", "limit": …}.
 */
class ReadTask(private val a: Any?, private val b: Any?, private val c: Any?, private val d: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() {
        // Taken before the try, because errors are reported to this result. Kind 6 replies to c;
        // every other kind replies to d.
        val result = (if (kind == 6) c else d) as CallResult
        try {
            val firestore = FirestorePlugin.getFirestore(a as PigeonApp)
            result.succeedWith(if (kind == 6) namedQuery(firestore, b as String, d as GetOptions) else pipeline(firestore, b as List<*>))
        } catch (e: Exception) {
            PluginUtils.reportValueError(result, e)
        }
    }

    /**
     * A name that was never loaded fails with StoreException instead of running a query.
     */
    private fun namedQuery(firestore: FirebaseFirestore, name: String, options: GetOptions): Any? {
        val path = firestore.namedQueries[name]
            ?: throw StoreException("Named query has not been found. Please check it has been loaded properly via loadBundle().")
        // Tasks.await blocks this thread until the query finishes, so run() must not be called on
        // the main thread.
        val snapshots = Tasks.await(firestore.query(path, Converters.toSource(options.source)))
        return snapshot(snapshots, Converters.toTimestampBehavior(options.serverTimestampBehavior))
    }

    /**
     * Stages run in order, and each one replaces the documents. With "collection" then "limit" 2
     * over five documents, the first two are kept. An empty list of stages gives no documents.
     */
    private fun pipeline(firestore: FirebaseFirestore, stages: List<*>): Any? {
        var documents = emptyList<DocSnapshot>()
        for (stage in stages) {
            stage as Map<*, *>
            documents = when (stage["stage"]) {
                "collection" -> Tasks.await(firestore.query(stage["path"] as String, Source.DEFAULT))
                "limit" -> documents.take((stage["limit"] as Number).toInt())
                else -> throw IllegalArgumentException("Unknown pipeline stage: ${stage["stage"]}")
            }
        }
        // With NONE, server timestamps that are still pending come back as null.
        return snapshot(documents, ServerTimestampBehavior.NONE)
    }

    private fun snapshot(documents: List<DocSnapshot>, behavior: ServerTimestampBehavior) =
        mapOf("documents" to documents.map { Converters.toSnapshotMessage(it, behavior) })
}
