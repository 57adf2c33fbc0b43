/*
 * Panel that shows the localized UV index label and value only when weather is present and
 * provides an index.
 */
package app.inspector

import config.AppConfig
import font.ColorFilter2

/**
 * UV-Index
 */

class UvIndexItem : TintedPanel() {
    private val textView by lazy { inspector.getTextField("[uvIndex]") }

    override fun updateData() {
        val weather = inspector.momentModel.weather
        // This is set before super.updateData because getCaption checks it and returns "?" for a
        // hidden field.
        textView.isVisible = weather.have && weather.ultraVioletIndex.isProvided()
        super.updateData()
    }

    override fun getCaption(): String {
        if (!textView.isVisible) return "?"
        val value = inspector.momentModel.weather.ultraVioletIndex.value
        return "${AppConfig.getString("UV index")} $value"
    }

    override fun getSprite(): ColorFilter2 = textView
}
