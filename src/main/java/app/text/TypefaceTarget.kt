/*
 * A single-method target that receives a typeface to apply.
 */
package app.text

import android.graphics.Typeface

fun interface TypefaceTarget {
    fun applyTypeface(typeface: Typeface)
}
