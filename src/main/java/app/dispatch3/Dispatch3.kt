/*
 * Declares a clock timebase choice, a result listener with its relay, an observer entry pairing a
 * key with a LiveData source, and the holders of surface update listeners.
 */
package app.dispatch3

import androidx.lifecycle.LiveData
import shared.SurfaceUpdateListener

enum class Timebase { UPTIME, REALTIME }

interface ResultListener {
    fun onError(error: Throwable)

    fun onResult(result: List<*>?)
}

class ResultRelay(@JvmField val listener: ResultListener)

/**
 * Both the key and the source may be null.
 */
class ObserverEntry(private val key: String?, private val source: LiveData?) {
    fun key(): String? = key

    fun liveSource(): LiveData? = source
}

class ListenerRegistry {
    @JvmField
    val listeners = ArrayList<SurfaceUpdateListener>()
}

/** The listeners of surface updates: those registered, and those waiting for a surface. */
class SurfaceUpdateHost {
    @JvmField
    val registry = ListenerRegistry()

    @JvmField
    val pendingListeners = ArrayList<SurfaceUpdateListener>()
}
