package rs.lib.mp.pixi

/** A pointer (touch or mouse) event on a display object: its motion event. */
typealias PointerEvent = RsMotionEvent
