package B1

import app.futures.Completer
import camera.UseCaseTracker
import g0.CompletionHandler
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Kind 5, the only one: keeps the completer of the repository's deinit future for the last release to complete. */
class FutureResolver(private val repository: UseCaseTracker, @JvmField val kind: Int) : CompletionHandler {
    override fun handleCompletion(completer: Completer): Any? {
        // Stored while holding the repository's lock, so that code reading releaseCompleter under
        // the same lock sees it.
        synchronized(repository.lock) { repository.releaseCompleter = completer }
        // FutureAdapter.toFuture ignores this returned string.
        return "CameraRepository-deinit"
    }
}

/** Kind 3, the only one: completes with the source's result, or with null once [timeoutMillis] pass first. */
class DelayedResolver(
    @JvmField val kind: Int,
    private val timeoutMillis: Long,
    private val source: q.ResultFuture,
    private val scheduler: ScheduledExecutorService
) : CompletionHandler {
    override fun handleCompletion(completer: Completer): Any? {
        // The listener runs on the thread that completes the source. A failed source gives null,
        // not an exception.
        source.delegate.addListener({ completer.set(runCatching { source.delegate.get() }.getOrNull()) }, Runnable::run)
        // This races the listener above: a source still running after timeoutMillis leaves the
        // result null.
        scheduler.schedule({ completer.set(null) }, timeoutMillis, TimeUnit.MILLISECONDS)
        return "waitForResult"
    }
}
