package Q3

// Builds on the message [instance]; copyOnWrite() replaces a still shared message with a private copy made by [copy].
class MessageBuilder(@JvmField var instance: Any, private val copy: (Any) -> Any) {
    private var shared = true

    fun copyOnWrite() {
        if (shared) {
            instance = copy(instance)
            shared = false
        }
    }

    fun build(): Any {
        // The instance is marked shared again, so the next write copies it rather than changing
        // the built message.
        shared = true
        return instance
    }
}
