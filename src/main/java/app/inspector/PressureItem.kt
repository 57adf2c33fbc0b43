/*
 * Shows the localized pressure caption and value beside a trend arrow in one layout container.
 * updateData reads the moment's weather, sets the text, and decides the arrow's visibility,
 * rotation, tint and alpha factor. It then applies colors and lays the container out again.
 * updateColors only reapplies colors from the stored tint and alpha.
 */
package app.inspector

import app.clock2.PressureArrow
import config.AppConfig
import core.Logger
import layout.ContainerLayout
import rs.lib.mp.pixi.DisplayObject
import stage.YoStage
import ui.LayoutContainer
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.PI
import kotlin.math.abs

/**
 * Pressure value with trend arrow
 */

class PressureItem : WeatherItem() {
    private val arrow by lazy {
        val stage = inspector.requireStage() as YoStage
        val scale = stage.displayMetrics.scale
        val bmp = stage.textureAtlas.getBitmap("arrow1")
        bmp.renderMode = 2
        val arrow = PressureArrow(bmp)
        arrow.pivotX = -2.5f * scale
        arrow.pivotY = -2.5f * scale
        arrow
    }

    private val valueText by lazy { inspector.getTextField("[pressure]") }
    private val root by lazy {
        val layout = ContainerLayout().apply { layoutDirection = 2 }
        LayoutContainer(layout).apply {
            name = "pressure"
            addChild(valueText)
            addChild(arrow)
        }
    }
    /**
     * The arrow's last computed tint and alpha factor, kept so updateColors can reapply them
     * between data updates.
     */
    private var tint = 0xFFFFFF
    private var arrowAlpha = 1f

    override fun onAttach() {
    }

    override fun onDetach() {
    }

    override fun getView(): DisplayObject = root

    override fun updateColors() {
        applyColors()
    }

    override fun updateData() {
        val weather = inspector.momentModel.weather
        val pressure = weather.pressure
        var pressureString = "${AppConfig.getString("Pressure")} "
        var drawArrow = false
        tint = inspector.getColor()
        arrowAlpha = inspector.getAlpha()
        // With no pressure error and weather present, the value is shown and the arrow starts
        // fully opaque; otherwise the text ends with "?" and the arrow stays hidden.
        if (pressure.error == null && weather.have) {
            pressureString += WeatherUtil.formatPressureValue(weather)
            arrowAlpha = 1f
            val trend = WeatherUtil.selectTrend(weather)
            if (!trend.isNaN()) {
                @Suppress("MagicNumber")
                if (abs(trend) > PressureTrendHelper.TREND_HIGH) {
                    tint = 0xFC5052
                    arrowAlpha = .7f
                }
                // trendAngle returns degrees, and this converts them to radians, so -160 becomes
                // about -2.79.
                arrow.rotation = (PressureTrendHelper.trendAngle(trend) * PI / 180f).toFloat()
                drawArrow = true
            }
        } else {
            pressureString += "?"
        }
        valueText.setText(pressureString)
        arrow.isVisible = drawArrow
        applyColors()
        root.layout()
    }

    private fun applyColors() {
        valueText.setMultColor(inspector.getColor())
        valueText.alpha = inspector.getAlpha()
        arrow.filter.setColor(tint)
        arrow.filter.alpha = arrowAlpha * inspector.getAlpha()
    }

    companion object PressureTrendHelper {
        /**
         * A magnitude above 2/3 gives 70, above about 0.233 gives 25, and otherwise 0. Rising
         * trends negate the angle and 90 is subtracted, so trend 1.0 gives -160, -0.3 gives -65
         * and 0.1 gives -90. NaN is logged and returned unchanged.
         */
        fun trendAngle(trend: Float): Float {
            if (trend.isNaN()) {
                Logger.warning("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }
            val absValue = abs(trend)
            val angle = if (absValue > TREND_HIGH) {
                TREND_ANGLE_ROCKET
            } else if (absValue > TREND_MEDIUM) {
                TREND_ANGLE_UP
            } else 0f
            // rising pressure turns the arrow up, falling turns it down
            return (if (trend > 0f) -angle else angle) - 90f
        }

        private const val TREND_HIGH = 2 / 3f
        private const val TREND_MEDIUM = .23333333f
        private const val TREND_ANGLE_UP = 25f;
        private const val TREND_ANGLE_ROCKET = 70f;

    }
}
