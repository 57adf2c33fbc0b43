/*
 * Panel that shows the localized water label and the swimming temperature, formatted as a
 * temperature, when weather is present and provides one.
 */
package app.inspector

import config.AppConfig
import font.ColorFilter2
import yo.lib.mp.model.weather.WeatherUtil

class WaterItem : TintedPanel() {
    private val textView by lazy { inspector.getTextField("[water]") }

    override fun updateData() {
        val weather = inspector.momentModel.weather
        // This is set before super.updateData because getCaption returns "?" whenever the field is
        // hidden.
        textView.isVisible = weather.have && weather.water.swimmingTemperature.isProvided()
        super.updateData()
    }

    override fun getCaption(): String {
        if (!textView.isVisible) return "?"
        val weather = inspector.momentModel.weather
        val swimTemp = weather.water.swimmingTemperature
        return "${AppConfig.getString("Water")} ${WeatherUtil.formatTemperature(weather, swimTemp, false, false)}"
    }

    override fun getSprite(): ColorFilter2 = textView
}
