// Stands in for Play services' precondition helper.
package com.google.android.gms.common.internal

object Preconditions {
    @JvmStatic
    fun checkNotNull(value: Any?): Any = kotlin.checkNotNull(value) { "null reference" }
}
