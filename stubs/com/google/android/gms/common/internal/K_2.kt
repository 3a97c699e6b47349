// Stands in for Play services' precondition helper, under the name the callers use.
package com.google.android.gms.common.internal

object K_2 {
    @JvmStatic
    fun g(value: Any?): Any = checkNotNull(value) { "null reference" }
}
