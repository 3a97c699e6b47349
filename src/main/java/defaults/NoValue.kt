/*
 * A singleton: the private constructor leaves INSTANCE as the only object.
 */
package defaults

class NoValue private constructor() {
    companion object {
        @JvmField
        val INSTANCE = NoValue()
    }
}
