package animation

/**
 * Something animated frame by frame: started once, advanced by update() while active, until its
 * work is done; then its [listener] hears onFinished() once, after which [finished] is set.
 * dispose() stops it for good.
 */
abstract class Animator {
    interface Listener {
        fun onFinished(s: Animator)
    }

    var listener: Listener? = null

    var isStarted = false
        private set
    var isActive = false
        private set
    var finished = false
        private set
    var isDisposed = false
        private set

    /** An inactive animator stands still. */
    fun setActive(value: Boolean) {
        isActive = value
    }

    fun start() {
        if (isStarted || isDisposed) return
        isStarted = true
        doStart()
    }

    /** Advances by [dt] ms. */
    fun update(dt: Long) {
        if (!isStarted || !isActive || finished || isDisposed) return
        doUpdate(dt)
    }

    protected fun finish() {
        if (finished || isDisposed) return
        listener?.onFinished(this)
        finished = true
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        listener = null
        doDispose()
    }

    protected open fun doStart() {
    }

    protected abstract fun doUpdate(dt: Long)

    protected open fun doDispose() {
    }
}
