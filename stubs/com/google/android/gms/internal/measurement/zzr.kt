// Stands in for Play services measurement's log sink interface, under the name the callers use.
package com.google.android.gms.internal.measurement

fun interface zzr {
    // [level] is 1-based; [message] is written with the 0–3 values of [args].
    fun zza(level: Int, message: String, args: List<*>, flag1: Boolean, flag2: Boolean)
}
