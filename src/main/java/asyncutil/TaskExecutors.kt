package asyncutil

import java.util.concurrent.Executor

/**
 * An exception from a task reaches the caller of execute.
 */
object TaskExecutors {
    /** Runs each task at once on the calling thread. */
    @JvmField
    val direct = Executor { it.run() }
}
