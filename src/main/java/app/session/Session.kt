package app.session

import android.os.HandlerThread
import app.futures.Completer
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

/** Holds [resource] open until closed; closing again does nothing. */
class SessionHandle(private val resource: AutoCloseable) {
    private val closed = AtomicBoolean()

    fun close() {
        // Only the first close reaches the resource, even when several threads call it.
        if (closed.compareAndSet(false, true)) resource.close()
    }
}

/** Runs a session's work on [thread], which stops once the worker is released. */
class SessionWorker(private val thread: HandlerThread) {
    @JvmField
    var released = false

    fun update() {
        // quitSafely lets messages already due finish before the thread stops.
        if (released) thread.quitSafely()
    }
}

class SessionEntry(private val work: Future<*>) {
    fun cancel() {
        // Passing false lets work that has started run to its end; work not yet started never
        // runs.
        work.cancel(false)
    }
}

class SessionRequest(@JvmField val completer: Completer)
