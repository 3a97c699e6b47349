package synchronization

/** Work run while a store holds its guard; gives the work's result. */
fun interface CriticalSection {
    /**
     * The result goes back to whoever runs the section, null included.
     */
    fun run(): Any?
}
