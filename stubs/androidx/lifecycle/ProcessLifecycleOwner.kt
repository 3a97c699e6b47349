// Stands in for androidx.lifecycle's ProcessLifecycleOwner, whose counters and sent flags are public fields here.
package androidx.lifecycle

class ProcessLifecycleOwner : LifecycleOwner {
    @JvmField
    val registry = LifecycleRegistry.createUnsafe(this)

    @JvmField
    var resumedCounter = 0

    @JvmField
    var startedCounter = 0

    @JvmField
    var pauseSent = true

    @JvmField
    var stopSent = true

    override val lifecycle: Lifecycle
        get() = registry
}
