package holders

/** Three values; clearing drops the second, which marks a delayed task as no longer pending. */
class ValueHolder(@JvmField var first: Any?, @JvmField var second: Any?, @JvmField var third: Any?) {
    fun clear() {
        second = null
    }
}
