/*
 * Holds a single shared instance; the private constructor allows no other.
 */
package values

class EmptyValue private constructor() {
    companion object {
        @JvmField
        val INSTANCE = EmptyValue()
    }
}
