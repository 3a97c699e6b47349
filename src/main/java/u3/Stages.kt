package u3

import Q3.Y0_2
import s3.m_2

class y_2(val values: Map<String, Any?>) {
    companion object {
        @JvmField
        val b = y_2(emptyMap())
    }
}

/** A pipeline stage. */
abstract class O_2(val options: y_2)

class T_2(val condition: r_2, options: y_2) : O_2(options)

class j_2(val collectionId: String, options: y_2) : O_2(options)

class k_2(val path: m_2, val serializer: q.L0_2, options: y_2) : O_2(options)

class N_2(val orderings: Array<C_2>, options: y_2) : O_2(options)

class z_2(val limit: Int, options: y_2) : O_2(options)

class o_2(val documents: Array<m_2>, options: y_2) : O_2(options)

class C_2(val expression: r_2, val direction: B_2)

enum class B_2 { ASCENDING, DESCENDING }

/** A pipeline expression. */
abstract class r_2

data class Field(val path: String) : r_2()

data class FunctionExpr(val name: String, val params: List<r_2>) : r_2()

data class Constant(val value: Y0_2) : r_2()
