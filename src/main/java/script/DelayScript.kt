package script

/**
 * Finishes once [delay] ms of ticker time have passed while it runs and plays (pauses stop the
 * count); driven by the ticker given with setTicker.
 */
class DelayScript(private var delay: Long) : YachtMover() {
    private var elapsed = 0L

    fun setDelay(value: Long) {
        delay = value
    }

    fun getDelay(): Long = delay

    override fun doStart() {
        elapsed = 0L
        if (delay <= 0L) finish()
    }

    override fun update(ms: Long) {
        elapsed += ms
        if (elapsed >= delay) finish()
    }
}
