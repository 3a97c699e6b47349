// Stands in for Apache Tika's Metadata: the values found for each metadata name.
package org.apache.tika.metadata

class Metadata {
    private val values = LinkedHashMap<String, String>()

    fun set(name: String, value: String) {
        values[name] = value
    }

    fun get(name: String): String? = values[name]
}
