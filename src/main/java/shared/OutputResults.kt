/*
 * Carries the Uri of the saved output, which may be null.
 */
package shared

import android.net.Uri

class OutputResults(@JvmField val savedUri: Uri?)
