package scene

import rs.lib.mp.event.Signal

/**
 * A stage y line (pixels; -1 for none), e.g. the bottom edge of a panel, that items watch: a
 * button whose bottom reaches below it turns its background's alpha effect on. onChange fires when
 * the line moves.
 */
class ValueSource {
    val onChange = Signal<Unit>()
    private var bottomY = -1

    fun getBottomY(): Int = bottomY

    fun setBottomY(value: Int) {
        if (bottomY == value) return
        bottomY = value
        onChange.dispatch(Unit)
    }
}
