package C3

object Strings {
    @JvmStatic
    fun m(a: String, b: String, c: String) = a + b + c
}
