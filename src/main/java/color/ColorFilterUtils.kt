package color

import kotlin.math.max
import kotlin.math.roundToInt

/** Splits colours into a [ColorFilter] (hue part and level) and joins them again. */
object ColorFilterUtils {
    /** Fills [filter] from the 0xRRGGBB [color]. */
    fun applyFilter(color: Int, filter: ColorFilter) {
        val r = color shr 16 and 0xff
        val g = color shr 8 and 0xff
        val b = color and 0xff
        val m = max(r, max(g, b))
        if (m == 0) {
            filter.red = 1f
            filter.green = 1f
            filter.blue = 1f
            filter.setLevel(0f)
            return
        }
        filter.red = r / m.toFloat()
        filter.green = g / m.toFloat()
        filter.blue = b / m.toFloat()
        filter.setLevel(m / 255f)
    }

    /** The 0xRRGGBB colour of [filter]'s hue part at its level. */
    fun filterColor(filter: ColorFilter): Int {
        val l = filter.level() * 255f
        val r = (filter.red * l).roundToInt().coerceIn(0, 255)
        val g = (filter.green * l).roundToInt().coerceIn(0, 255)
        val b = (filter.blue * l).roundToInt().coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or b
    }
}
