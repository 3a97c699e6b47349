package callbacks

abstract class BooleanListener {
    abstract fun onChanged(value: Boolean)
}
