package app.dispatch3

import androidx.lifecycle.B_2
import shared.SurfaceUpdateListener

enum class Timebase { UPTIME, REALTIME }

interface ResultListener {
    fun onError(error: Throwable)

    fun onResult(result: List<*>?)
}

class ResultRelay(@JvmField val listener: ResultListener)

class ObserverEntry(private val key: String?, private val source: B_2?) {
    fun key(): String? = key

    fun liveSource(): B_2? = source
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
