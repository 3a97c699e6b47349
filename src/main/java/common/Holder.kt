package common

/** Lists what it holds, such as the batches of a mutation queue. */
fun interface Holder {
    /**
     * The element type is left open to callers.
     */
    fun toList(): ArrayList<*>
}
