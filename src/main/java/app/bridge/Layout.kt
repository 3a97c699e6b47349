package app.bridge

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/** The bounds of a layout's children along its vertical axis. */
interface ChildBounds {
    fun i(index: Int): View?

    fun e(): Int

    fun g(): Int

    fun b(view: View): Int

    fun l(view: View): Int
}

/** Lays out the children of [parent]; [g] follows the parent's height. */
class LayoutManager(private val parent: ViewGroup) {
    @JvmField
    var g = parent.height

    init {
        parent.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ -> g = bottom - top }
    }

    fun u() = parent.paddingTop

    fun r() = parent.paddingBottom

    fun o(index: Int): View? = parent.getChildAt(index)
}

/** Layout params that also carry the item decoration insets [a]. */
class DecoratedLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    @JvmField
    val a = Rect()
}
