package example

import com.google.protobuf.Timestamp
import db.timestamps.TimestampUtils
import expressions.FunctionExpr
import query.functions.FunctionBuilder

fun main() {
    // A LIKE filter turned into a regex, and a timestamp moved by 90.5 seconds.
    println(TimestampUtils.likeToRegex("IMG\\_%.jp_g"))
    val start = Timestamp.newBuilder().setSeconds(1_700_000_000).setNanos(800_000_000).build()
    // 800,000,000 ns plus 500,000,000 ns carries a second, giving 1,700,000,091 s and 300,000,000
    // ns.
    val later = TimestampUtils.addDuration(start, 90, 500_000_000)
    println("${later.seconds} s ${later.nanos} ns")
    // Kind 27 builds the paired-argument function expression.
    val expr = FunctionBuilder(27)(listOf("key", 1)) as FunctionExpr
    println("tag ${expr.tag} with ${expr.params}")
}
