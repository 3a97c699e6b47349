package U4

import android.os.Bundle
import app.bridge.DelegateHolder

/**
 * Kind 4 (target j.CascadingPopup) closes the menu shown after the hovered one ([a]) and opens the sub-menu of the hovered item
 * [b]; kind 13 (target k2.MeasurementClient) logs the event of origin [a], name [b] and parameters [c].
 */
class DelegateTask(private val holder: DelegateHolder, private val a: Any?, private val b: Any?, private val c: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            4 -> {
                val popup = holder.target as j.CascadingPopup
                (a as j.ShowingMenu?)?.let { popup.close(it.menu) }
                val item = b as j.PopupItem
                // A disabled item, or one without a sub-menu, only closes the following menu.
                if (item.enabled && item.subMenu != null) popup.show(item.subMenu)
            }
            // The parameters c may be null. Kinds other than 4 and 13 do nothing.
            13 -> (holder.target as k2.MeasurementClient).logEvent(a as String, b as String, c as Bundle?)
        }
    }
}
