package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * A pinch gesture of the GL surface: the span changed by scaleFactor since the last scale event,
 * around (focusX, focusY) in pixels; phase 1 begin, 0 during, 2 end.
 */
class ScaleGlEvent(
    val source: GlEvent,
    val focusX: Float,
    val focusY: Float,
    val scaleFactor: Float,
    val phase: Int
) : Event("scale"), GlEvent {
    override val nativeEvent: Any? get() = source.nativeEvent
}
