package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * A scroll gesture of the GL surface: the pointer moved by (distanceX, distanceY) pixels since the
 * last scroll event, as GestureDetector reports it (positive when the content should move left/up).
 * source is the touch that was being handled, event the gesture's current motion; phase 1 begin,
 * 0 during, 2 end.
 */
class ScrollGlEvent(
    val source: GlEvent,
    val event: TouchEvent,
    val distanceX: Float,
    val distanceY: Float,
    val phase: Int
) : Event("scroll"), GlEvent {
    override val nativeEvent: Any? get() = source.nativeEvent
}
