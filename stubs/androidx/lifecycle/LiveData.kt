// Stands in for androidx.lifecycle's LiveData, its observer and a mediator source.
package androidx.lifecycle

fun interface Observer {
    fun onChanged(value: Any?)
}

open class LiveData {
    private var value: Any? = null
    private val observers = ArrayList<Observer>()

    /** Observers that are active; one that observes forever always is. */
    @JvmField
    var activeCount = 0

    /** The value held, or null when none was ever set. */
    fun getValue(): Any? = value

    /** Observes forever: [observer] gets every later value. */
    fun observeForever(observer: Observer) {
        // Unlike LiveData, a value already set isn't passed on at once.
        observers.add(observer)
        if (activeCount++ == 0) {
            onActive()
        }
    }

    protected open fun onActive() {}

    /** Attaches [observer]; one that is attached already is refused. */
    fun addObserver(observer: Observer) {
        require(observer !in observers) { "Cannot add the same observer twice" }
        observeForever(observer)
    }

    fun setValue(value: Any?) {
        this.value = value
        ArrayList(observers).forEach { it.onChanged(value) }
    }
}

/** A source together with the observer that its values are passed to. */
class MediatorSource(@JvmField val source: LiveData, @JvmField val observer: Observer) : Observer {
    override fun onChanged(value: Any?) = observer.onChanged(value)
}
