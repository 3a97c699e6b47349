package j

import android.os.Handler

open class h_2

/** A menu item; an enabled one with a [subMenu] opens it. */
class i_2(val enabled: Boolean, val subMenu: h_2?)

/** A showing menu. */
class d_2(@JvmField val b: h_2)

/** A cascading popup: [u] lists the showing menus, outermost first; [f] runs the delayed hover actions. */
class e_2(@JvmField val f: Handler) {
    @JvmField
    val u = ArrayList<d_2>()

    /** Shows [menu] as the innermost menu. */
    fun show(menu: h_2) {
        u.add(d_2(menu))
    }

    /** Closes [menu] and every menu opened from it. */
    fun close(menu: h_2) {
        val index = u.indexOfFirst { it.b === menu }
        if (index >= 0) u.subList(index, u.size).clear()
    }
}
