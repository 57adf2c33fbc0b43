package i6

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.RsEvent

/**
 * Calls a listener once a frame while a display object is on a stage: it listens to the stage's
 * frame tick (PixiStage.onTickEvent) from start until stop.
 */
class Ticker {
    /** Told once a frame, with a "tick" event. */
    interface Listener {
        fun onEvent(e: RsEvent)
    }

    private var stage: PixiStage? = null
    private var listener: Listener? = null
    private val tickListener = EventListener<Any?> { listener?.onEvent(RsEvent("tick")) }

    val isRunning: Boolean
        get() = stage != null

    /** Starts ticking [listener] on the stage [dob] is on; does nothing when it is on none. */
    fun start(dob: DisplayObject, listener: Listener) {
        stop()
        val s = dob.stage ?: return
        this.listener = listener
        stage = s
        s.onTickEvent.add(tickListener)
    }

    fun stop() {
        stage?.onTickEvent?.remove(tickListener)
        stage = null
        listener = null
    }
}
