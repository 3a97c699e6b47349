package k

import android.view.MenuItem

/** Told when the pointer enters (a) and leaves (f) an item of a menu. */
interface h0_2 {
    fun a(menu: j.h_2, item: j.i_2)

    fun f(menu: j.h_2, item: MenuItem)
}

interface l_2
