/*
 * Keeps refreshable entries keyed by name with a lock; apply runs an entry's refresh.
 */
package app.registry

data class EntryKey(val name: String)

class Entry(@JvmField val refresh: Runnable)

class EntryRegistry {
    @JvmField
    val lock = Any()

    @JvmField
    val entries: MutableMap<EntryKey, Entry> = HashMap()

    fun apply(entry: Entry) = entry.refresh.run()
}
