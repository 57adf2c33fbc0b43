package util

/**
 * Float comparison that treats NaN as equal to NaN (a NaN setting means "unset").
 */
object FloatCompare {
    @JvmStatic
    fun equal(a: Float, b: Float): Boolean {
        if (a.isNaN() || b.isNaN()) return a.isNaN() && b.isNaN()
        return a == b
    }
}
