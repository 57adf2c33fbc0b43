package rs.lib.mp.pixi

/** A mouse or touch event on a display object, as taps report it: its motion event. */
typealias MouseEvent = RsMotionEvent
