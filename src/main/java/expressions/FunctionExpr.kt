package expressions

/** A function expression: [tag] picks the function and [params] are its operands. */
class FunctionExpr(@JvmField val tag: Int, @JvmField val params: List<*>)
