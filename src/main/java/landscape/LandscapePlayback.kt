package landscape

import app.thunder.ColorTransformHelper
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.FunctionSignal

/**
 * The playback of a landscape: whether it plays, and [onTick], told each frame of the landscape's
 * renderer (with a "tick" event) while it has listeners.
 */
class LandscapePlayback(private val context: ColorTransformHelper) {
    val onTick = FunctionSignal<Event?>()
    private val tickEvent = Event("tick")
    private val frameListener = EventListener<DeltaEvent?> {
        if (onTick.hasListeners()) onTick.dispatch(tickEvent)
    }

    init {
        context.enterFrame.add(frameListener)
    }

    fun isPlay(): Boolean = context.isPlay()
}
