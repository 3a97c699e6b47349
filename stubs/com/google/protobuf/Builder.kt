// Stands in for protobuf-lite's message builder (B_2), under the name the callers use.
package com.google.protobuf

// Builds on the message [b]; d() replaces a still shared message with a private copy made by [copy].
class B_2(@JvmField var b: Any, private val copy: (Any) -> Any) {
    private var shared = true

    fun d() {
        if (shared) {
            b = copy(b)
            shared = false
        }
    }

    fun b(): Any {
        shared = true
        return b
    }
}
