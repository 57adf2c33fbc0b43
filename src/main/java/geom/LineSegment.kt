package geom

import rs.lib.mp.pixi.Point2
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * A straight path from [start] to [end] in screen units (y down), e.g. a plane's flight line.
 */
class LineSegment(x1: Float, y1: Float, x2: Float, y2: Float) {
    val start = Point2(x1, y1)
    val end = Point2(x2, y2)

    fun setStart(x: Float, y: Float) = start.set(x, y)

    fun setEnd(x: Float, y: Float) = end.set(x, y)

    fun dx(): Float = end.x - start.x

    fun dy(): Float = end.y - start.y

    fun length(): Float = sqrt(dx() * dx() + dy() * dy())

    /** Direction from start to end in degrees, -180..180; 0 points right, 90 down. */
    fun angle(): Float = Math.toDegrees(atan2(dy(), dx()).toDouble()).toFloat()

    override fun toString(): String = "LineSegment(${start.x}, ${start.y} -> ${end.x}, ${end.y})"
}
