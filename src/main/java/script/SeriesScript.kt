package script

import rs.lib.mp.event.EventListener

/**
 * Runs its scripts one after another: each starts when the one before has finished, and the
 * series finishes after the last. The series ticks and pauses the running script; cancelling the
 * series cancels it, and a script cancelled from outside cancels the series.
 */
class SeriesScript : YachtMover() {
    private val scripts = ArrayList<YachtMover>()
    private var index = -1
    private val childListener = EventListener<ScriptEvent> { e -> onChildEnd(e.script) }

    fun add(script: YachtMover) {
        scripts.add(script)
    }

    private fun current(): YachtMover? = scripts.getOrNull(index)

    override fun doStart() {
        index = -1
        next()
    }

    private fun next() {
        index++
        val s = current()
        if (s == null) {
            finish()
            return
        }
        s.onFinishSignal.add(childListener)
        s.setPlay(isPlaying())
        s.start()
    }

    private fun onChildEnd(s: YachtMover) {
        s.onFinishSignal.remove(childListener)
        if (!isRunning) return
        if (s.isCancelled) cancel() else next()
    }

    override fun update(ms: Long) {
        current()?.tick(ms)
    }

    override fun doPlay(playing: Boolean) {
        current()?.setPlay(playing)
    }

    override fun doCancel() {
        val s = current() ?: return
        if (s.isRunning) s.cancel()
    }
}
