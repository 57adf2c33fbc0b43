/*
 * Shows wind in an InspectorBarView with primary, secondary and trailing texts and a direction
 * arrow. updateData chooses among four layouts, no data, calm, variable direction and fixed
 * direction, setting each text's visibility and the arrow. It then applies colors and lays out the
 * group again. applyColors tints the texts with the inspector color, while the arrow keeps a fixed
 * filter color; both take the inspector alpha.
 */
package app.inspector

import units.UnitSymbols
import units.Units
import core.Clock
import config.AppConfig
import crash.CrashReporter
import yo.lib.mp.model.weather.WeatherUtil
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.PI
import kotlin.math.abs

/**
 * Wind item displays wind speed and direction.
 */

class WindItem : WeatherItem() {
    private val windGroup by lazy { InspectorBarView(inspector) }

    override fun onAttach() {
    }

    override fun onDetach() {
    }

    override fun updateData() {
        val weather = inspector.momentModel.weather
        var drawArrow = false
        val speed = weather.wind.speed.value
        // On a wind error, or when there is no weather, all texts and the arrow are hidden.
        if (weather.wind.error != null || !weather.have) {
            windGroup.primaryText.isVisible = false
            windGroup.secondaryText.isVisible = false
            windGroup.trailingText.isVisible = false
        } else {
            windGroup.secondaryText.isVisible = true
            // Calm wind shows only the localized "Calm" in the secondary text.
            if (weather.wind.speed.calm) {
                windGroup.primaryText.isVisible = false
                windGroup.trailingText.isVisible = false
                windGroup.secondaryText.setText(AppConfig.getString("Calm"))
            } else {
                var primary = ""
                if (!speed.isNaN()) primary = Units.format("wind_speed", abs(speed), false)
                else {
                    val wind = weather.wind
                    Clock.getDispatcher().post {
                        CrashReporter.setKey("wind", wind.toString())
                        CrashReporter.recordException(IllegalStateException("windSpeed is NaN"))
                    }
                }
                val gusts = weather.wind.gustsSpeed.value
                // Gusts are appended only if they differ from the speed by more than 0.01 and
                // format differently; for example, speed 5 and gusts 8 give "5-8" when formatted
                // as whole numbers.
                if (!gusts.isNaN() && abs(abs(speed) - abs(gusts)) > .01) {
                    val gustsS = Units.format("wind_speed", abs(gusts), false)
                    if (gustsS != primary) primary += "-${gustsS}"
                }
                val unit = Units.getInstance().getUnit("wind_speed")
                val direction = weather.wind.direction
                // A variable direction hides the arrow and primary text, and the speed and unit
                // symbol go together into the trailing text.
                if (direction.variable) {
                    windGroup.primaryText.isVisible = false
                    windGroup.trailingText.setText("$primary ${UnitSymbols.symbol(unit!!)}")
                    windGroup.trailingText.isVisible = true
                    windGroup.secondaryText.setText(AppConfig.getString("Variable"))
                } else {
                    val angle = direction.value
                    // Converts the direction from degrees to radians, so 90 gives about 1.571.
                    windGroup.arrowIcon.rotation = (angle * PI / 180f).toFloat()
                    windGroup.trailingText.setText(UnitSymbols.symbol(unit!!))
                    windGroup.trailingText.isVisible = true
                    windGroup.secondaryText.setText(WeatherUtil.formatWindDirection(angle, true, false))
                    windGroup.primaryText.setText(primary)
                    windGroup.primaryText.isVisible = true
                    drawArrow = true
                }
            }
        }
        windGroup.arrowIcon.isVisible = drawArrow
        applyColors()
        windGroup.layout()
    }

    override fun updateColors() {
        applyColors()
    }

    private fun applyColors() {
        val tint = inspector.getColor()
        val alpha = inspector.getAlpha()
        windGroup.arrowIcon.filter.setColor(0xFFFFFF)
        windGroup.arrowIcon.filter.alpha = alpha
        windGroup.primaryText.setMultColor(tint)
        windGroup.primaryText.alpha = alpha
        windGroup.secondaryText.setMultColor(tint)
        windGroup.secondaryText.alpha = alpha
        windGroup.trailingText.setMultColor(tint)
        windGroup.trailingText.alpha = alpha
    }

    override fun getView(): DisplayObject = windGroup
}
