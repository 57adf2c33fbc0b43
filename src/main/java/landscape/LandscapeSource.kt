package landscape

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2

/**
 * Where a landscape session's parallax comes from (e.g. the device's tilt): the offset the photo
 * layers shift by, in pixels, told through onChange when it moves.
 */
open class LandscapeSource {
    val offset = Point2()
    val onChange = Signal<Any?>()

    fun setOffset(x: Float, y: Float) {
        if (offset.x == x && offset.y == y) return
        offset.x = x
        offset.y = y
        onChange.dispatch(null)
    }
}
