package y2

data class r_2(val seconds: Long, val nanoseconds: Int)
