/*
 * A string-keyed map backed by a LinkedHashMap, so iteration follows insertion order; the capacity
 * only presizes it.
 */
package maps

import java.util.AbstractMap

class CompactMap(capacity: Int) : AbstractMap<String, Any?>() {
    private val map = LinkedHashMap<String, Any?>(capacity)

    override val entries: MutableSet<MutableMap.MutableEntry<String, Any?>>
        get() = map.entries

    override fun put(key: String, value: Any?): Any? = map.put(key, value)
}
