package welrivex

import app.thunder.TimeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.FrameTicker

/**
 * Base of the street's controllers: started once the street is attached, it lives on the
 * landscape's frame ticker ([onTick], only while the landscape plays) and hears the landscape's
 * changes ([onUpdate]) until disposed.
 */
abstract class StreetController(@JvmField val welriVex: WelriVex) {
    var isStarted = false
        private set
    private var ticker: FrameTicker? = null
    private val tickListener = EventListener<Long> { dt ->
        if (welriVex.context.isPlay()) onTick(dt ?: 0L)
    }
    private val changeListener = EventListener<Event?> { e ->
        val delta = (e as? DeltaEvent)?.delta as? TimeDelta
        if (delta != null) onUpdate(delta)
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        onStart()
        welriVex.context.onChange.add(changeListener)
        val t = welriVex.context.renderer.ticker
        ticker = t
        t.onTick.add(tickListener)
    }

    fun dispose() {
        welriVex.context.onChange.remove(changeListener)
        ticker?.onTick?.remove(tickListener)
        ticker = null
        if (!isStarted) return
        isStarted = false
        onDispose()
    }

    protected open fun onStart() {
    }

    /** One frame of [dtMs] ms of the playing landscape. */
    protected open fun onTick(dtMs: Long) {
    }

    /** The landscape changed (time, light, weather...). */
    protected open fun onUpdate(delta: TimeDelta) {
    }

    protected open fun onDispose() {
    }
}
