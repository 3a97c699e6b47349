package l4

/** The result of a method call: d(value) on success, a(details, code, message) on error, b() when not implemented. */
interface MethodResult {
    fun a(details: Any?, code: String, message: String?)

    fun b()

    fun d(value: Any?)
}
