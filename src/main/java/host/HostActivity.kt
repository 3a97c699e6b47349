/*
 * An open Activity subclass that adds no behavior of its own.
 */
package host

import android.app.Activity

open class HostActivity : Activity()
