/*
 * Shows today's sunset time as a row with a sunset icon and text, with a gap of 4 display units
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

class SunsetItem : WeatherItem() {
    private val sunsetRow by lazy {
        val stage = inspector.requireStage() as YoStage
        val d = 4 * stage.displayMetrics.scale
        val textField = inspector.getTextField("[sunset]")
        val icon = YoStage.getInstance().textureAtlas.getBitmap("sunset")
        IconTextRow(icon, textField).apply {
            gap = d
            (layout as ContainerLayout).layoutDirection = 2
        }
    }

    override fun onAttach() {
    }

    override fun onDetach() {
    }

    override fun getView(): DisplayObject = sunsetRow

    override fun updateColors() {
        applyColors()
    }

    override fun updateData() {
        val momentModel = inspector.momentModel
        val sunsetTime = momentModel.day.getSunRiseSetTime().getSunsetTime()
        val sunsetString =
            if (sunsetTime != 0L) {
                Locales.getCurrent().format(sunsetTime, false, true)
            } else AppConfig.getString("Absent").lowercase()
        sunsetRow.getTextField().setText(sunsetString ?: "")
        applyColors()
    }

    private fun applyColors() {
        sunsetRow.setColorLight(inspector.getColor())
        sunsetRow.setAlpha(inspector.getAlpha())
    }
}
