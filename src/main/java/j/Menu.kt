package j

import android.os.Handler

open class Menu

/** A menu item; an enabled one with a [subMenu] opens it. */
class PopupItem(val enabled: Boolean, val subMenu: Menu?)

/** A showing menu. */
class ShowingMenu(@JvmField val menu: Menu)

/** A cascading popup: [menus] lists the showing menus, outermost first; [handler] runs the delayed hover actions. */
class CascadingPopup(@JvmField val handler: Handler) {
    @JvmField
    val menus = ArrayList<ShowingMenu>()

    /** Shows [menu] as the innermost menu. */
    fun show(menu: Menu) {
        menus.add(ShowingMenu(menu))
    }

    /** Closes [menu] and every menu opened from it. */
    fun close(menu: Menu) {
        // Menus are matched by identity, so an equal but distinct menu isn't closed. An unknown
        // menu closes nothing.
        val index = menus.indexOfFirst { it.menu === menu }
        // Clearing the sublist view removes that tail from menus itself.
        if (index >= 0) menus.subList(index, menus.size).clear()
    }
}
