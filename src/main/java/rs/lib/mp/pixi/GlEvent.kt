package rs.lib.mp.pixi

/**
 * An input event that came from the GL surface; nativeEvent is the platform event it was made
 * from (an android.view.MotionEvent).
 */
interface GlEvent {
    val nativeEvent: Any?
}
