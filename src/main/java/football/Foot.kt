package football

import core.Clock
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.Point2

/**
 * The player's foot: its [view] follows the finger while active; [velocity] is how fast it
 * moved at its last move, px per ms.
 */
class Foot(val game: FootballGame, val view: Bitmap2) {
    /** How far below the top of the foot its pivot (the kicking point) is, px. */
    var pivotOffset = 0f
    val velocity = Point2()
    private var active = true
    private var lastMoveTime = -1L

    fun isActive(): Boolean = active

    fun setActive(value: Boolean) {
        active = value
        velocity.x = 0f
        velocity.y = 0f
        lastMoveTime = -1L
    }

    fun moveTo(x: Float, y: Float) {
        val now = Clock.now()
        if (lastMoveTime >= 0) {
            val dt = (now - lastMoveTime).coerceAtLeast(1L).toFloat()
            velocity.x = (x - view.x) / dt
            velocity.y = (y - view.y) / dt
        }
        lastMoveTime = now
        view.x = x
        view.y = y
    }
}
