// Stands in for androidx.lifecycle's LiveData (B_2), its observer (C_2) and a mediator source (A_2), under the names
// the callers use.
package androidx.lifecycle

fun interface C_2 {
    fun onChanged(value: Any?)
}

open class B_2 {
    private var value: Any? = null
    private val observers = ArrayList<C_2>()

    /** Observers that are active; one that observes forever always is. */
    @JvmField
    var activeCount = 0

    /** The value held, or null when none was ever set. */
    fun d(): Any? = value

    /** Observes forever: [observer] gets every later value. */
    fun f(observer: C_2) {
        observers.add(observer)
        if (activeCount++ == 0) {
            onActive()
        }
    }

    protected open fun onActive() {}

    /** Attaches [observer]; one that is attached already is refused. */
    fun j(observer: C_2) {
        require(observer !in observers) { "Cannot add the same observer twice" }
        f(observer)
    }

    fun setValue(value: Any?) {
        this.value = value
        ArrayList(observers).forEach { it.onChanged(value) }
    }
}

/** A source together with the observer ([b]) that its values are passed to. */
class A_2(@JvmField val source: B_2, @JvmField val b: C_2) : C_2 {
    override fun onChanged(value: Any?) = b.onChanged(value)
}
