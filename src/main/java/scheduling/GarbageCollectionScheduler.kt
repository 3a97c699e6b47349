package scheduling

import async.AsyncQueue
import local.CollectionSettings
import local.GarbageCollector

/** Runs garbage collection on [queue] every CollectionSettings.DELAY; [task] is the next scheduled run. */
class GarbageCollectionScheduler(@JvmField val collector: GarbageCollector, @JvmField val settings: CollectionSettings, @JvmField val queue: AsyncQueue) {
    @JvmField
    var started = false

    /**
     * Null until a run is first scheduled.
     */
    @JvmField
    var task: Any? = null
}
