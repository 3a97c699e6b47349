package s1

/** Turns an event into the bytes that are sent. */
fun interface EventEncoder {
    /**
     * Takes and gives Any?, so callers and encoders must agree on the types.
     */
    fun apply(o: Any?): Any?
}
