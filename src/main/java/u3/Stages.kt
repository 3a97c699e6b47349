/*
 * Declares the data of a pipeline: each stage carries its options, the source stages name a
 * collection path, a collection group or a list of documents, and Where, Sort and Limit hold a
 * condition, orderings or a count. Expressions are built from fields, named functions over other
 * expressions, and constants.
 */
package u3

import Q3.Value
import s3.ResourcePath

class StageOptions(val values: Map<String, Any?>) {
    companion object {
        /**
         * Shared options with no values, for stages that set none.
         */
        @JvmField
        val DEFAULT = StageOptions(emptyMap())
    }
}

/** A pipeline stage. */
abstract class Stage(val options: StageOptions)

class Where(val condition: Expr, options: StageOptions) : Stage(options)

class CollectionGroupSource(val collectionId: String, options: StageOptions) : Stage(options)

class CollectionSource(val path: ResourcePath, val serializer: q.L0_2, options: StageOptions) : Stage(options)

class Sort(val orderings: Array<Ordering>, options: StageOptions) : Stage(options)

class Limit(val limit: Int, options: StageOptions) : Stage(options)

class DocumentsSource(val documents: Array<ResourcePath>, options: StageOptions) : Stage(options)

class Ordering(val expression: Expr, val direction: Direction)

enum class Direction { ASCENDING, DESCENDING }

/** A pipeline expression. */
abstract class Expr

data class Field(val path: String) : Expr()

data class FunctionExpr(val name: String, val params: List<Expr>) : Expr()

data class Constant(val value: Value) : Expr()
