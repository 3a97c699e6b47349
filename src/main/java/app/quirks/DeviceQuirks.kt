/*
 * Exposes the shared quirk registry through one static field.
 */
package app.quirks

import quirks.QuirkRegistry

object DeviceQuirks {
    @JvmField
    val quirks = QuirkRegistry
}
