package collection

class LinkedEntry(@JvmField val key: Any?, @JvmField val value: Any?) {
    @JvmField
    var next: LinkedEntry? = null

    @JvmField
    var previous: LinkedEntry? = null
}

/** An insertion-ordered map kept as a chain of entries from [start] to [end]. */
class LinkedEntryMap {
    @JvmField
    var size = 0

    @JvmField
    var start: LinkedEntry? = null

    @JvmField
    var end: LinkedEntry? = null

    fun get(key: Any?): LinkedEntry? {
        var entry = start
        // A linear scan using equals, so a null key matches an entry whose key is null. No match
        // returns null.
        while (entry != null && entry.key != key) {
            entry = entry.next
        }
        return entry
    }
}
