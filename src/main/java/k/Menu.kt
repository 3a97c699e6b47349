package k

import android.view.MenuItem

/** Told when the pointer enters (a) and leaves (f) an item of a menu. */
interface MenuItemHoverListener {
    fun a(menu: j.Menu, item: j.PopupItem)

    fun f(menu: j.Menu, item: MenuItem)
}

interface l_2
