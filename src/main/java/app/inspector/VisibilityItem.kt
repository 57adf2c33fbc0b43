/*
 * Panel whose caption is the weather's visibility, formatted by WeatherUtil, in a lazily created
 * text field.
 */
package app.inspector

import yo.lib.mp.model.weather.WeatherUtil

class VisibilityItem : TintedPanel() {
    private val textView by lazy { inspector.getTextField("[visibility]") }

    override fun getCaption() = WeatherUtil.formatVisibility(inspector.momentModel.weather)

    override fun getSprite() = textView
}
