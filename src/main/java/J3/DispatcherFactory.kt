package J3

import app.backpress.BackDispatcherImpl
import app.backpress.OnBackDispatcher

/** Kind 1, the only one, builds the back dispatcher implementation of its owner. */
class DispatcherFactory(private val owner: Any?, @JvmField val kind: Int) : () -> Any? {
    /**
     * Each call builds a new implementation. The owner must be an OnBackDispatcher.
     */
    override fun invoke(): Any? = BackDispatcherImpl(owner as OnBackDispatcher)
}
