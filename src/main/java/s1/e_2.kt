package s1

/** Turns an event into the bytes that are sent. */
fun interface e_2 {
    fun apply(o: Any?): Any?
}
