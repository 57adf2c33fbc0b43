/*
 * Panel whose caption is the weather's update time, formatted by WeatherUtil with the moment's
 * getGmt value and shown in its own text field.
 */
package app.inspector

import font.ColorFilter2
import yo.lib.mp.model.weather.WeatherUtil

class UpdateTimeItem : TintedPanel() {
    private val textView by lazy { inspector.getTextField("[updateTime]") }

    override fun getCaption(): String {
        val momentModel = inspector.momentModel
        return WeatherUtil.formatUpdateTime(momentModel.weather, momentModel.moment.getGmt())
    }

    override fun getSprite(): ColorFilter2 = textView
}
