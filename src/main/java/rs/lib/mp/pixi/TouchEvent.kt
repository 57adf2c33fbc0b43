package rs.lib.mp.pixi

import android.view.MotionEvent

/**
 * A motion event of the GL surface: the action and position of an Android MotionEvent at the
 * given time (ms), for the stage to dispatch. The MotionEvent stays reachable as nativeEvent; its
 * owner recycles it.
 */
class TouchEvent(native: MotionEvent, time: Long) :
    RsMotionEvent(native.actionMasked, native.x, native.y, time), GlEvent {
    override val nativeEvent: Any? = native
}
