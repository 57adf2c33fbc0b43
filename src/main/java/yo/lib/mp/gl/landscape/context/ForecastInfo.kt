package yo.lib.mp.gl.landscape.context

/**
 * The forecast as the landscape context knows it: [getOffsetX] is the x (px) where the forecast
 * starts on the time bar. A change is told through [onChange] (the context marks its delta).
 */
class ForecastInfo(private val onChange: () -> Unit) {
    private var offsetX = 0

    fun getOffsetX(): Int = offsetX

    fun setOffsetX(value: Int) {
        if (offsetX == value) return
        offsetX = value
        onChange()
    }
}
