package transition

/** Runs the effects of a transition until each is completed. */
class EffectController {
    @JvmField
    val running = ArrayList<AnimationEffect>()

    /**
     * Removing an effect that is not running leaves the list unchanged.
     */
    fun complete(effect: AnimationEffect) {
        running.remove(effect)
    }
}

class EffectInfo(@JvmField val controller: Any?)

class AnimationEffect(@JvmField val info: EffectInfo)
