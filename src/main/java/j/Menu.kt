package j

import android.os.Handler

open class Menu

/** A menu item; an enabled one with a [subMenu] opens it. */
class PopupItem(val enabled: Boolean, val subMenu: Menu?)

/** A showing menu. */
class ShowingMenu(@JvmField val b: Menu)

/** A cascading popup: [u] lists the showing menus, outermost first; [f] runs the delayed hover actions. */
class CascadingPopup(@JvmField val f: Handler) {
    @JvmField
    val u = ArrayList<ShowingMenu>()

    /** Shows [menu] as the innermost menu. */
    fun show(menu: Menu) {
        u.add(ShowingMenu(menu))
    }

    /** Closes [menu] and every menu opened from it. */
    fun close(menu: Menu) {
        val index = u.indexOfFirst { it.b === menu }
        if (index >= 0) u.subList(index, u.size).clear()
    }
}
