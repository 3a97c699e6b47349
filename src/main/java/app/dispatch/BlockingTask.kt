package app.dispatch

/** Work that a waiting thread blocks on. */
class BlockingTask(private val work: Runnable) {
    /**
     * Runs on the caller's thread, so any exception goes to the caller that waits.
     */
    fun run() {
        work.run()
    }
}
