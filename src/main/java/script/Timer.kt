package script

/**
 * A script that finishes once [delay] ms of its ticks have passed; paused time does not count.
 */
open class Timer(private var delay: Long = 0L) : YachtMover() {
    private var elapsed = 0L

    /** Told once the timer ends, by finish or cancel (see isCancelled). */
    var listener: ScriptListener? = null

    init {
        onFinishSignal.add { listener?.onScriptFinish(this) }
    }

    fun getDelay(): Long = delay

    fun setDelay(value: Long) {
        delay = value
    }

    /** A disabled timer does not count (it is paused, see setPlay). */
    fun setEnabled(value: Boolean) = setPlay(value)

    override fun doStart() {
        elapsed = 0L
        if (delay <= 0L) finish()
    }

    override fun update(ms: Long) {
        elapsed += ms
        if (elapsed >= delay) finish()
    }
}
