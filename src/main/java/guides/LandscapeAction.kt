package guides

import gd.GuideController
import rs.lib.mp.event.Signal
import yo.window.HomeController

/**
 * A step the guide controller runs on the window: started once, finished (or cancelled) once,
 * then disposed. onFinish carries the finished action.
 */
abstract class LandscapeAction(val host: GuideController) {
    @get:JvmName("onFinishSignal")
    val onFinish = Signal<LandscapeAction?>()
    var isStarted = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var disposed = false
        private set

    val window: HomeController
        get() = host.window

    fun getOnFinish(): Signal<LandscapeAction?> = onFinish

    open fun start() {
        if (isStarted) return
        isStarted = true
        doStart()
    }

    protected open fun doStart() {
        checkTrialState()
    }

    /** The action's own work, run when it starts. */
    open fun checkTrialState() {}

    open fun stop() {}

    fun finish() {
        if (isFinished || disposed) return
        isFinished = true
        doFinish()
        onFinish.dispatch(this)
    }

    fun complete() = finish()

    fun cancel() {
        if (isFinished || disposed) return
        isCancelled = true
        stop()
        finish()
    }

    protected open fun doFinish() {}

    fun dispose() {
        if (disposed) return
        disposed = true
        onDispose()
        doDispose()
    }

    protected open fun onDispose() {}

    protected open fun doDispose() {}
}
