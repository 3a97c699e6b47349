package H

/** Told how a future ended. */
interface c<V> {
    fun onSuccess(result: V)

    fun d(t: Throwable)
}
