package rs.lib.mp.pixi

import android.view.InputDevice
import android.view.MotionEvent

/**
 * A motion event of the GL surface: the action and position of an Android MotionEvent at the
 * given time (ms), for the stage to dispatch. The MotionEvent stays reachable as nativeEvent; its
 * owner recycles it. Its pointers are read by index (x(i), y(i), pointerId(i)), as on the
 * MotionEvent.
 */
class TouchEvent(native: MotionEvent, time: Long) :
    RsMotionEvent(native.actionMasked, native.x, native.y, time), GlEvent {
    override val nativeEvent: Any? = native

    private val motion: MotionEvent = native

    /** The masked action: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer up. */
    fun actionType(): Int = motion.actionMasked

    /** The index of the pointer that went down or up, for actions 5 and 6. */
    fun actionIndex(): Int = motion.actionIndex

    fun pointerCount(): Int = motion.pointerCount

    override fun isMultiTouch(): Boolean = motion.pointerCount > 1

    fun pointerId(index: Int): Int = motion.getPointerId(index)

    /** The index of the pointer with [pointerId], -1 when it is not in this event. */
    fun findPointerIndex(pointerId: Int): Int = motion.findPointerIndex(pointerId)

    fun x(index: Int): Float = motion.getX(index)

    fun y(index: Int): Float = motion.getY(index)

    /** Whether the event comes from a mouse rather than a finger. */
    fun isMouse(): Boolean =
        motion.isFromSource(InputDevice.SOURCE_MOUSE) || motion.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE

    /** Marks the event handled (or not), so later listeners leave it alone. */
    fun markConsumed(value: Boolean) {
        consumed = value
    }
}
