package interaction

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent

/**
 * Tracks clicks (taps) on a display object: a press on it and a release still over it, with no
 * drag between, is told to the listener's onTap.
 */
class ClickTracker {
    interface Listener {
        fun onTap(e: InteractionEvent)
    }

    private var target: DisplayObject? = null
    private var listener: Listener? = null
    private var pressed = false

    private val motionListener = EventListener<InteractionEvent> { e -> onMotion(e) }

    fun isTracking(): Boolean = target != null

    fun startTracking(dob: DisplayObject, listener: Listener) {
        stopTracking()
        target = dob
        this.listener = listener
        dob.onMotion.add(motionListener)
    }

    fun stopTracking() {
        target?.onMotion?.remove(motionListener)
        target = null
        listener = null
        pressed = false
    }

    private fun onMotion(e: InteractionEvent) {
        val dob = target ?: return
        when {
            e.isDown() -> pressed = true
            e.isMove() -> if (e.isDrag()) pressed = false
            e.isCanceled() -> pressed = false
            e.isUp() -> {
                val tap = pressed && !e.isDrag() && dob.isHit
                pressed = false
                if (tap) listener?.onTap(e)
            }
        }
    }
}
