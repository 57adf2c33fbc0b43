/*
 * Listens to a target's motion events and reports a tap, which is a down followed by an up while
 * the target is still hit, with no drag in between; attach replaces any earlier target and
 * callback.
 */
package ui

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.RsMotionEvent

/**
 * Tells a callback when an interactive display object is tapped: pressed and released over it
 * without a drag in between.
 */
class SearchHelper {
    interface Callback {
        fun onSearchResult(result: InteractionEvent)
    }

    private var target: DisplayObject? = null
    private var callback: Callback? = null
    private var pressed = false

    private val motionListener = EventListener<RsMotionEvent> { e -> onMotion(e) }

    fun attach(target: DisplayObject, callback: Callback) {
        // Detaching first takes the listener off any previous target, so one helper never listens
        // to two targets.
        detach()
        this.target = target
        this.callback = callback
        target.onMotion.add(motionListener)
    }

    fun detach() {
        target?.onMotion?.remove(motionListener)
        target = null
        callback = null
        pressed = false
    }

    private fun onMotion(e: RsMotionEvent) {
        val t = target ?: return
        if (e.isDown()) {
            pressed = true
            e.consumed = true
        } else if (e.isMove()) {
            if (e.isDrag()) pressed = false
        } else if (e.isUp()) {
            // A drag move or a cancel between down and up has already cleared pressed, so no tap
            // is reported in that case.
            val tap = pressed && t.isHit
            pressed = false
            if (tap) callback?.onSearchResult(e)
        } else if (e.isCanceled()) {
            pressed = false
        }
    }
}
