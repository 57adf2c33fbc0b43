package rs.lib.mp.pixi

/** A pointer interaction with a display object: its motion event. */
typealias InteractionEvent = RsMotionEvent
