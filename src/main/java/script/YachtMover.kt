package script

/**
 * Base of a script: a piece of behaviour that is started, may be paused and resumed (play), and
 * ends by finishing by itself or by being cancelled. Subclasses do their work in the do* hooks.
 */
abstract class YachtMover {
    /** Between start() and the end (finish or cancel). */
    var isRunning = false
        private set

    var isFinished = false
        private set

    var isCancelled = false
        private set

    private var playing = true

    /** Whether the script plays (is not paused); true until setPlay(false). */
    fun isPlaying(): Boolean = playing

    fun start() {
        check(!isRunning) { "YachtMover.start(), already running" }
        isRunning = true
        isFinished = false
        isCancelled = false
        doStart()
    }

    /** Pauses (false) or resumes (true) the script; the running script hears of it in doPlay. */
    fun setPlay(value: Boolean) {
        if (playing == value) return
        playing = value
        doPlay(value)
    }

    /** Ends the script as done; nothing happens when it does not run. */
    fun finish() {
        if (!isRunning) return
        isRunning = false
        isFinished = true
        doFinish()
    }

    /** Ends the script before it is done; nothing happens when it does not run. */
    fun cancel() {
        if (!isRunning) return
        isRunning = false
        isCancelled = true
        doCancel()
    }

    protected open fun doStart() {
    }

    protected open fun doPlay(playing: Boolean) {
    }

    protected open fun doFinish() {
    }

    protected open fun doCancel() {
    }
}
