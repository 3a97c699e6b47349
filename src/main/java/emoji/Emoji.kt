/*
 * Holds the context for a font load, and wraps a loader callback so that a thread pool's shutdown
 * is tied to either outcome.
 */
package emoji

import android.content.Context
import app.loader.LoaderCallback
import app.repo.MetadataRepo
import java.util.concurrent.ThreadPoolExecutor

class FontLoadTask(@JvmField val context: Context)

/** Passes the outcome on to [callback], then shuts the loading pool down. */
class ExecutorLoadCallback(private val callback: LoaderCallback, private val pool: ThreadPoolExecutor) : LoaderCallback {
    override fun onLoaded(repo: MetadataRepo) {
        try {
            callback.onLoaded(repo)
        } finally {
            // The finally runs shutdown even if the callback throws; queued tasks still finish,
            // while new ones are rejected.
            pool.shutdown()
        }
    }

    override fun onFailed(error: Throwable) {
        try {
            callback.onFailed(error)
        } finally {
            pool.shutdown()
        }
    }
}
