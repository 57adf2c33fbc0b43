package rs.lib.mp.pixi

/** A pointer event on an interactive display object (its motion event). */
typealias InteractiveEvent = RsMotionEvent
