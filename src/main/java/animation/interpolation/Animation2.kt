package animation.interpolation

/**
 * An animation that tells its listeners when it starts, ends, is cancelled or repeats. Listeners
 * added or removed while it tells them take effect from the next notice.
 */
abstract class Animation2 {
    interface AnimationListener {
        fun onAnimationStart(animation: Animation2) {}
        fun onAnimationEnd(animation: Animation2) {}
        fun onAnimationCancel(animation: Animation2) {}
        fun onAnimationRepeat(animation: Animation2) {}
    }

    private val listeners = ArrayList<AnimationListener>()

    fun addListener(listener: AnimationListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: AnimationListener) {
        listeners.remove(listener)
    }

    fun hasListener(listener: AnimationListener): Boolean = listeners.contains(listener)

    protected fun dispatchStart() = ArrayList(listeners).forEach { it.onAnimationStart(this) }

    protected fun dispatchEnd() = ArrayList(listeners).forEach { it.onAnimationEnd(this) }

    protected fun dispatchCancel() = ArrayList(listeners).forEach { it.onAnimationCancel(this) }

    protected fun dispatchRepeat() = ArrayList(listeners).forEach { it.onAnimationRepeat(this) }
}
