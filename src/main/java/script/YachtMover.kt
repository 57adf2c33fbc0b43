package script

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import timer.FrameTicker

/**
 * Base of a script: a piece of behaviour that is started, may be paused and resumed (play), and
 * ends by finishing by itself or by being cancelled. Subclasses do their work in the do* hooks;
 * a script with a ticker (or ticked by its owner) gets [update] each frame while it runs and plays.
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

    /** Told once the script ends, by finish or cancel (see [isCancelled]). */
    val onFinishSignal = Signal<ScriptEvent>()

    /** Told at the start, before the script's own start ([doStart]). */
    val startEvent = Signal<Any?>()

    /** Told once the script ends, by finish or cancel (a [ScriptEvent], as [onFinishSignal]). */
    val endEvent: Signal<Any?>
        get() = finishEvent

    /** Told once the script ends, by finish or cancel. */
    var endListener: EndListener? = null

    /** Called once the script ends, by finish or cancel. */
    var onFinishCallback: ((YachtMover) -> Unit)? = null

    /** [onFinishCallback], as a [Callback]. */
    var callback: Callback?
        get() = onFinishCallback as? Callback
        set(value) {
            onFinishCallback = value
        }

    private var ticker: FrameTicker? = null
    private var ticking = false
    private val tickListener = EventListener<Long> { dt -> tick(dt ?: 0L) }

    /** Whether the script plays (is not paused); true until setPlay(false). */
    fun isPlaying(): Boolean = playing

    var isPlay: Boolean
        get() = playing
        @JvmName("setIsPlay") set(value) = setPlay(value)

    fun start() {
        check(!isRunning) { "YachtMover.start(), already running" }
        isRunning = true
        isFinished = false
        isCancelled = false
        attach()
        startEvent.dispatch(ScriptEvent(this))
        doStart()
        updateTicking()
    }

    /** Pauses (false) or resumes (true) the script; the running script hears of it in doPlay. */
    fun setPlay(value: Boolean) {
        if (playing == value) return
        playing = value
        updateTicking()
        doPlay(value)
    }

    /** Ends the script as done; nothing happens when it does not run. */
    fun finish() {
        if (!isRunning) return
        isRunning = false
        isFinished = true
        updateTicking()
        detach()
        doFinish()
        dispatchEnd()
    }

    /** Ends the script before it is done; nothing happens when it does not run. */
    fun cancel() {
        if (!isRunning) return
        isRunning = false
        isCancelled = true
        updateTicking()
        detach()
        doCancel()
        dispatchEnd()
    }

    private fun dispatchEnd() {
        onFinishCallback?.invoke(this)
        endListener?.onScriptEnd(this)
        onFinishSignal.dispatch(ScriptEvent(this))
    }

    /** The frame ticker that drives [update] while the script runs and plays; null detaches it. */
    fun setTicker(value: FrameTicker?) {
        if (ticker === value) return
        if (ticking) {
            ticker?.onTick?.remove(tickListener)
            ticking = false
        }
        ticker = value
        updateTicking()
    }

    fun getTicker(): FrameTicker? = ticker

    private fun updateTicking() {
        val t = ticker ?: return
        val want = isRunning && playing
        if (want == ticking) return
        ticking = want
        if (want) t.onTick.add(tickListener) else t.onTick.remove(tickListener)
    }

    /** One frame of [dt] ms; runs [update] while the script runs and plays. */
    /** Moves the script on by [ms], as a tick of its ticker would (e.g. to work a scene out ahead). */
    fun advance(ms: Long) = tick(ms)

    fun tick(dt: Long) {
        if (!isRunning || !playing) return
        update(dt)
    }

    /** Puts the script's things in place; called at start, before doStart. */
    protected open fun attach() {
    }

    /** Takes the script's things away; called at the end (finish or cancel). */
    protected open fun detach() {
    }

    /** The script's step each frame while it runs and plays. */
    protected open fun update(ms: Long) {
    }

    protected open fun doStart() {
    }

    protected open fun doPlay(playing: Boolean) {
    }

    protected open fun doFinish() {
    }

    protected open fun doCancel() {
    }

    /** The script ended by finishing, not by a cancel. */
    fun isSuccess(): Boolean = isFinished

    /** An onFinishCallback told how the script ended (see isSuccess). */
    interface Callback : (YachtMover) -> Unit {
        fun onFinish(s: YachtMover)

        override fun invoke(s: YachtMover) = onFinish(s)
    }

    /** Told to a script's listener when the script has finished (not when cancelled). */
    interface Listener {
        fun onComplete(s: YachtMover) {}

        /** Told by a script that reports its own end (e.g. a walk that has reached its end). */
        fun onFinish(mover: YachtMover) {}
    }

    /** Told the end of a script (finish or cancel). */
    interface EndListener {
        fun onScriptEnd(s: YachtMover)
    }

    /** Hears the end of a script, by finish or cancel (e.g. Timer.listener). */
    interface ScriptListener {
        fun onScriptFinish(s: YachtMover)
    }

    /** The end of [script] (finish or cancel). */
    class ScriptEvent(@JvmField val script: YachtMover) : Event("finish")

    /** [onFinishSignal], for listeners that take any event. */
    @Suppress("UNCHECKED_CAST")
    val finishEvent: Signal<Any?>
        get() = onFinishSignal as Signal<Any?>

    /** Ended by a cancel (the script was thrown away before it was done). */
    val disposed: Boolean
        get() = isCancelled

    /** Ended by a cancel, before it was done (as [disposed]): whoever follows it stops too. */
    val finished: Boolean
        get() = isCancelled
}
