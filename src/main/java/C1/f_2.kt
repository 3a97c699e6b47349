package C1

/** A function run against an SQLite database. */
fun interface f_2 {
    fun apply(o: Any?): Any?
}
