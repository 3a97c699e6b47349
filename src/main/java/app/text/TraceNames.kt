package app.text

object TraceNames {
    /** Trace section names are limited to 127 characters. */
    @JvmStatic
    fun sectionName(label: String): String = label.take(127)
}
