package app.tablet

import forecast.ForecastPanel
import kotlin.math.floor
import main.MainModel
import rs.lib.mp.event.EventListener
import scene.CachedLayoutObject
import units.UnitSystemManager

/**
 * The forecast row of a HUD screen: a ForecastPanel of the location's forecast days, kept up to
 * date with the location's weather and the units, inside a view the screen places ([getView]).
 */
class ForecastPanelController(private val model: MainModel) {
    private val panel = ForecastPanel()
    private val view = ForecastView()
    private val weather = model.getLocation().getSelectedLocation().weather

    private val weatherListener = EventListener<Any?> {
        view.threadController.post { panel.setRecord(weather.forecast.record) }
    }

    init {
        view.addChild(panel)
        weather.onChange.addListener(weatherListener)
        UnitSystemManager.changeEvent.addListener(weatherListener)
        panel.setRecord(weather.forecast.record)
    }

    fun getView(): ForecastView = view

    /** The same view, as the screen sets its orientation. */
    fun getForecastView(): ForecastView = view

    fun getForecastPanel(): ForecastPanel = panel

    fun getPanelModel(): ForecastPanel = panel

    fun dispose() {
        weather.onChange.removeListener(weatherListener)
        UnitSystemManager.changeEvent.removeListener(weatherListener)
        view.dispose()
    }

    /**
     * Holds the panel at its full size; without a set height it is [DEFAULT_HEIGHT] (scaled) high.
     * In portrait (or vertical) the day tiles share the width, else each is [setItemWidth] wide.
     */
    inner class ForecastView : CachedLayoutObject() {
        private var portrait = false
        private var vertical = false

        fun setPortrait(value: Boolean) {
            portrait = value
            invalidate()
        }

        fun setVertical(value: Boolean) {
            vertical = value
            invalidate()
        }

        fun setItemWidth(value: Float) {
            panel.itemWidth = value
        }

        fun setHeight(value: Int) = setHeight(value.toFloat())

        override fun doLayout() {
            val scale = stage?.uiManager?.scale ?: 1f
            resize(getWidth(), if (explicitHeight.isNaN()) floor(DEFAULT_HEIGHT * scale) else explicitHeight, false)
            panel.setExpandable(portrait || vertical)
            panel.setSize(getWidth(), getHeight())
            panel.validate()
        }
    }

    companion object {
        const val DEFAULT_HEIGHT = 80f
    }
}
