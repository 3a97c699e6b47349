package app.work

import app.registry.EntryKey
import app.registry.EntryRegistry

class WorkState {
    @JvmField
    var finished = false

    @JvmField
    var cancelled = false
}

/** Collects the keys of changed entries of [registry] until the next refresh. */
class EntryRefresher(@JvmField val registry: EntryRegistry) {
    @JvmField
    val changedKeys = HashSet<EntryKey>()

    /** The keys to refresh; null asks for every entry. */
    @JvmField
    var pendingKeys: HashSet<EntryKey>? = null

    /** Takes the keys changed so far; with none, every entry is refreshed. */
    fun update() {
        // Code that adds keys must hold this same lock, or a key added between the copy and the
        // clear would be lost.
        synchronized(changedKeys) {
            // This is a copy, because the set is cleared next.
            pendingKeys = if (changedKeys.isEmpty()) null else HashSet(changedKeys)
            changedKeys.clear()
        }
    }
}
