package geom

import rs.lib.mp.pixi.Point2
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * The straight track of a shooting star from [start] to its end, with its run ([deltaX],
 * [deltaY]), [length] and [angle] (degrees, 0 right, 90 down).
 */
class StarPath(x1: Float, y1: Float, x2: Float, y2: Float) {
    val start = Point2(x1, y1)
    val deltaX = x2 - x1
    val deltaY = y2 - y1
    val length: Float = sqrt(deltaX * deltaX + deltaY * deltaY)
    val angle: Float = Math.toDegrees(atan2(deltaY, deltaX).toDouble()).toFloat()
}
