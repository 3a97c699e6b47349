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

/** Lays out the children of [parent]; [height] follows the parent's height. */
class LayoutManager(private val parent: ViewGroup) {
    /**
     * Starts at the parent's current height, which is 0 before its first layout.
     */
    @JvmField
    var height = parent.height

    init {
        // Kept as bottom − top: a layout from top 100 to bottom 900 gives 800.
        parent.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ -> height = bottom - top }
    }

    fun paddingTop() = parent.paddingTop

    fun paddingBottom() = parent.paddingBottom

    fun getChildAt(index: Int): View? = parent.getChildAt(index)
}

/** Layout params that also carry the item decoration insets [decorInsets]. */
class DecoratedLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    /**
     * Starts as an empty Rect until item decorations fill it.
     */
    @JvmField
    val decorInsets = Rect()
}
