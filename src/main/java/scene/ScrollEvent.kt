package scene

import rs.lib.mp.event.Event

/**
 * Tells that scrolling started: animated for a drag or a tween to a cell, not for a jump to an
 * offset.
 */
class ScrollEvent : Event("scroll") {
    private var animated = false

    fun isAnimated(): Boolean = animated

    fun setAnimated(value: Boolean) {
        animated = value
    }
}
