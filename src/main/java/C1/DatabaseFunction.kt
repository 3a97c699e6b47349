package C1

/** A function run against an SQLite database. */
fun interface DatabaseFunction {
    /**
     * Takes the database as o and returns the function's result, which may be null.
     */
    fun apply(o: Any?): Any?
}
