/*
 * Panel whose caption is the moment's formatted temperature, drawn in a text view created lazily
 * from the inspector's text font style.
 */
package app.inspector

import text.FilterFactory
import yo.lib.mp.model.weather.WeatherUtil

class TemperatureItem : TintedPanel() {
    private val textView by lazy { FilterFactory.create(inspector.getTextFontStyle()) }
    override fun getCaption() = WeatherUtil.formatTemperature(inspector.momentModel.weather, false, false)

    override fun getSprite() = textView
}
