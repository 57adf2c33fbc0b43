/*
 * Shows today's sunrise time as a row with a sunrise icon and text, with a gap of 4 display units
 * scaled by the stage. updateData formats the time for the current locale or shows the lowercased
 * localized "Absent" text. It then applies the inspector's color and alpha, which updateColors
 * also reapplies.
 */
package app.inspector

import ui.IconTextRow
import layout.ContainerLayout
import date.Locales
import stage.YoStage
import config.AppConfig
import rs.lib.mp.pixi.DisplayObject

class SunriseItem : WeatherItem() {
    private val sunriseRow by lazy {
        val stage = inspector.requireStage() as YoStage
        val d = 4 * stage.displayMetrics.scale
        val textField = inspector.getTextField("[sunrise]")
        val icon = YoStage.getInstance().textureAtlas.getBitmap("sunrise")
        IconTextRow(icon, textField).apply {
            gap = d
            (layout as ContainerLayout).layoutDirection = 2
        }
    }

    override fun onAttach() {
    }

    override fun onDetach() {
    }

    override fun getView(): DisplayObject = sunriseRow

    override fun updateColors() {
        applyColors()
    }

    override fun updateData() {
        val momentModel = inspector.momentModel
        val sunriseTime = momentModel.day.getSunRiseSetTime().getSunriseTime()
        val sunriseString =
            if (sunriseTime != 0L) {
                Locales.getCurrent().format(sunriseTime, false, true)
            } else AppConfig.getString("Absent").lowercase()
        sunriseRow.getTextField().setText(sunriseString ?: "")
        applyColors()
    }

    private fun applyColors() {
        sunriseRow.setColorLight(inspector.getColor())
        sunriseRow.setAlpha(inspector.getAlpha())
    }
}
