package app.text

import android.graphics.Typeface

interface TypefaceTarget {
    fun applyTypeface(typeface: Typeface)
}
