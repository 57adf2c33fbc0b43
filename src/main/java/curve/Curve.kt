package curve

/**
 * A piecewise-linear curve through its points (given by rising x): between two points the value
 * is interpolated, before the first and after the last it holds the end value.
 */
class Curve(private val points: Array<CurvePoint>) {
    init {
        require(points.isNotEmpty()) { "Curve needs at least one point" }
        for (i in 1 until points.size) {
            require(points[i].x >= points[i - 1].x) { "Curve points must rise in x" }
        }
    }

    fun getValue(x: Float): Float {
        if (x <= points[0].x) return points[0].y
        for (i in 1 until points.size) {
            val b = points[i]
            if (x <= b.x) {
                val a = points[i - 1]
                if (b.x == a.x) return b.y
                return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
            }
        }
        return points[points.size - 1].y
    }

    fun value(x: Float): Float = getValue(x)

    fun get(x: Float): Float = getValue(x)
}
