/*
 * Shows the precipitation chance as a label inside a `View` that fits itself to that label. A
 * moment-model change posts `update()` through the screen's thread controller. `update()` sets the
 * text, invalidates the view and flips its visibility. The `View`'s layout then resizes to the
 * validated label, so `onChange` can fire from either path.
 */
package app.tablet

import config.AppConfig
import kotlin.math.roundToInt
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import scene.CachedLayoutObject
import scene.RsButton

/**
 * Shows the chance of precipitation of the moment shown ("Precipitation 40%"), only while it is
 * known and above zero; the view's onChange tells that it was shown, hidden or resized.
 */
class PrecipitationChanceController(private val screen: HudView) {
    private val momentModel = screen.getModel().getLocation().getMomentModel()
    private val label = RsButton()
    private val view = View()

    private val momentListener = EventListener<Any?> {
        screen.getThreadController().post { update() }
    }

    init {
        label.setSkinName("message-label")
        label.init()
        label.setInteractive(false)
        view.addChild(label)
        momentModel.onChange.addListener(momentListener)
        update()
    }

    fun getView(): View = view

    fun getPanel(): View = view

    private fun update() {
        val p = momentModel.weather.sky.precipitation.probability
        // NaN (unknown) or zero hides the view; for example, p = 0.4 shows "40%" and p = 0.004
        // shows "0%".
        val show = !p.isNaN() && p > 0f
        // While hidden, the label keeps its last text.
        if (show) label.labelValue = AppConfig.translate("Precipitation") + " " + (p * 100).roundToInt() + "%"
        view.invalidate()
        // onChange fires here only when visibility actually flips, not on every update.
        if (view.isVisible != show) {
            view.isVisible = show
            view.onChange.dispatch(null)
        }
    }

    fun dispose() {
        momentModel.onChange.removeListener(momentListener)
        view.dispose()
    }

    inner class View : CachedLayoutObject() {
        val onChange = Signal<Any?>()

        override fun doLayout() {
            label.validate()
            // Fires only when `resize` returns true, so an unchanged size stays silent.
            if (resize(label.getWidth(), label.getHeight(), false)) onChange.dispatch(null)
        }
    }
}
