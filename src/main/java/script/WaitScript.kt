package script

/**
 * Waits [delay] ms of the time it is ticked with (by its ticker or its parent script), then
 * finishes; [started] while it runs.
 */
class WaitScript(private val delay: Int) : YachtMover() {
    private var elapsed = 0L

    val started: Boolean
        get() = isRunning

    override fun doStart() {
        elapsed = 0L
    }

    override fun update(ms: Long) {
        elapsed += ms
        if (elapsed >= delay) finish()
    }
}
