// CameraImpl stands in for a camera device, which can't run here: opening and closing take effect at once.
package app.camera

class ValueHolder(@JvmField var value: Any?)

// State codes: 1 initialized, 2 pending open, 3 opening, 4 opened, 5 configured, 6 closing, 7 closed, 8 releasing,
// 9 released and 10 waiting to reopen.
class CameraImpl {
    @JvmField
    var state = 1

    /** With [abortCaptures] in-flight captures are dropped first; the stand-in has none. */
    fun close(abortCaptures: Boolean) {
        // Always ends in state 7 (closed), whatever abortCaptures is.
        state = 7
    }

    fun reopen() {
        // Goes straight to state 4 (opened), without passing through 2 or 3.
        state = 4
    }
}

class CameraStateCallback(@JvmField val camera: CameraImpl)

object EnumSupport {
    @JvmStatic
    fun ordinal(state: Int): Int = StateOrdinals.ordinalOf(state)
}
