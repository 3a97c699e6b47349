package E4

/** An error that replies with its own [a] code, [b] message and [c] details. */
class o_2(@JvmField val a: String, @JvmField val b: String?, @JvmField val c: Any?) : RuntimeException(b)

enum class G_2 { CAMERA_STATE, ZOOM_STATE }

/** A live [value] and the [type] of state it holds. */
class F_2(@JvmField val value: Any?, @JvmField val type: G_2)
