/*
 * Checks ActivityActionTask on a Robolectric activity whose host counts its onCreateOptionsMenu
 * calls: kind 0 invalidates the window's decor view, and kind 1 leads to the options menu being
 * built once more.
 */
package app.backpress

import android.view.Menu
import host.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ActivityActionTaskTest {
    class MenuHost : HostActivity() {
        var menusCreated = 0

        override fun onCreateOptionsMenu(menu: Menu): Boolean {
            menusCreated++
            return true
        }
    }

    private val activity = Robolectric.buildActivity(MenuHost::class.java).setup().get()

    @Test
    fun kindZeroRefreshesActivity() {
        val decor = shadowOf(activity.window.decorView)
        // Cleared first so that the later check sees only an invalidation caused by the task.
        decor.clearWasInvalidated()
        ActivityActionTask(activity, 0).run()
        assertTrue(decor.wasInvalidated())
    }

    @Test
    fun otherKindsInvalidateOptionsMenu() {
        // Settles any menu creation still pending from setup, so the count read next is stable.
        ShadowLooper.idleMainLooper()
        val before = activity.menusCreated
        ActivityActionTask(activity, 1).run()
        // The menu is rebuilt on the main looper, so it is idled before the count is compared.
        ShadowLooper.idleMainLooper()
        assertEquals(before + 1, activity.menusCreated)
    }
}
