package app.fragment

import android.os.Bundle

/** The saved-state registry of a fragment's view, restored once. */
class SavedStateController {
    /** The state restored, or null when none was saved. */
    @JvmField
    var restoredState: Bundle? = null

    /**
     * Guards against a second restore.
     */
    private var restored = false

    fun performRestore(state: Bundle?) {
        // A second restore throws, even when the first restored no state.
        check(!restored) { "SavedStateRegistry was already restored." }
        restored = true
        // A null state stays null, meaning nothing was saved.
        restoredState = state
    }
}

class FragmentViewOwner {
    @JvmField
    val savedStateController = SavedStateController()
}

/** A fragment whose view's saved state waits in [savedViewRegistryState] until it is restored. */
class HostFragment(@JvmField val viewLifecycleOwner: FragmentViewOwner, @JvmField var savedViewRegistryState: Bundle?)
