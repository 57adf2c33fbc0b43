/*
 * Tests whether a point lies below a polyline of points ordered by ascending X. For each segment
 * whose X range holds the target, it interpolates the line's Y and answers true once the target's
 * Y is greater; for example, with (0,10),(10,20) and target (5,16), the line Y is 15, so the
 * answer is true.
 */
package landscape

import rs.lib.mp.pixi.Point2

class HorizonPolyline(private val points: Array<Point2>) {
    /**
     * Assuming that points coordinates are sorted by ascending X
     */
    fun isBelowLine(target: Point2): Boolean {
        var previous: Point2? = null
        for (current in points) {
            // A target X on a shared vertex falls in both neighbouring segments, and either one
            // can give true.
            if (previous != null && target.x >= previous.x && target.x <= current.x) {
                val y = previous.y +
                    (target.x - previous.x) * (current.y - previous.y) /
                    (current.x - previous.x)
                if (target.y > y) {
                    return true
                }
            }
            previous = current
        }
        return false
    }
}
