package app.recorder

import java.util.concurrent.atomic.AtomicBoolean

/** One recording; finishing it runs [finalizer] once. */
class RecordingSession(private val finalizer: Runnable) {
    private val finished = AtomicBoolean()

    fun finish() {
        // compareAndSet lets only the first call run the finalizer, even across threads.
        if (finished.compareAndSet(false, true)) finalizer.run()
    }
}
