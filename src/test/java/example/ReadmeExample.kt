package example

import com.google.protobuf.B0_2
import db.timestamps.TimestampUtils
import expressions.FunctionExpr
import query.functions.FunctionBuilder

fun main() {
    // A LIKE filter turned into a regex, and a timestamp moved by 90.5 seconds.
    println(TimestampUtils.likeToRegex("IMG\\_%.jp_g"))
    val later = TimestampUtils.addDuration(B0_2(1_700_000_000, 800_000_000), 90, 500_000_000)
    println("${later.x()} s ${later.w()} ns")
    // Kind 27 builds the paired-argument function expression.
    val expr = FunctionBuilder(27)(listOf("key", 1)) as FunctionExpr
    println("tag ${expr.tag} with ${expr.params}")
}
