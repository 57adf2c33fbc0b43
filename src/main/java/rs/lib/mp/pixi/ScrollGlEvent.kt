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

    /** The stage the gesture happened on (set as it is dispatched). */
    fun target(): DisplayObject = target as DisplayObject

    /** The phase: 1 begin, 0 during, 2 end. */
    fun type(): Int = phase

    /** The ids of the pointers down during the gesture. */
    fun pointers(): List<Int> = (0 until event.pointerCount()).map { event.pointerId(it) }

    fun dx(): Float = distanceX

    fun dy(): Float = distanceY
}
