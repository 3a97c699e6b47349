/*
 * Three holders of one integer code, and a column value whose absence is a null.
 */
package db.timestamps

import model.Value

class BuiltinFunction(@JvmField val code: Int)

class BuiltinOperation(@JvmField val code: Int)

class BuiltinCheck(@JvmField val code: Int)

class ColumnValue(private val value: Value?) {
    fun hasValue(): Boolean = value != null

    fun value(): Value? = value
}
