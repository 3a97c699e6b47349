package states

object StateIndex {
    /** State codes count from 1. */
    @JvmStatic
    fun indexOf(code: Int): Int = code - 1
}
