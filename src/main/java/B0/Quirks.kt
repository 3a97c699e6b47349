package B0

/** The quirks of a device or camera. */
class Quirks(private val quirks: List<Any>) {
    /** The quirk of class [quirkClass], or null when there is none. */
    fun <T> get(quirkClass: Class<T>): T? = quirks.firstOrNull { it.javaClass == quirkClass }?.let(quirkClass::cast)
}
