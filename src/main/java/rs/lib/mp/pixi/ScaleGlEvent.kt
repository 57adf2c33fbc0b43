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

    /** The stage the gesture happened on (set as it is dispatched). */
    fun target(): DisplayObject = target as DisplayObject

    /** The phase: 1 begin, 0 during, 2 end. */
    fun type(): Int = phase

    fun scaleFactor(): Float = scaleFactor

    /** The focus of the pinch, x in pixels. */
    fun centerX(): Float = focusX
}
