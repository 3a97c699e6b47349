package C3

object d_2 {
    @JvmStatic
    fun m(a: String, b: String, c: String) = a + b + c
}
