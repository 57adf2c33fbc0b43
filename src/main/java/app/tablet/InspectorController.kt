package app.tablet

import app.clock2.TemperatureIndicator
import app.forecast.ui.ClassicInspectorView

/**
 * The inspector of the tablet screen (the classic one) with its temperature indicator; its folder
 * shows the inspector's details (not compact) while shown.
 */
class InspectorController(
    private val screen: HudView,
    private val inspector: ClassicInspectorView,
    private val temperatureIndicator: TemperatureIndicator,
) {
    private val folder = Folder()

    fun getView(): ClassicInspectorView = inspector

    fun getFolder(): Folder = folder

    fun dispose() {
        inspector.dispose()
        temperatureIndicator.dispose()
    }

    inner class Folder {
        fun setShown(value: Boolean) {
            if (inspector.isCompact == !value) return
            inspector.isCompact = !value
            inspector.invalidate()
        }
    }
}

/** The inspector controller of the tablet screen. */
typealias Scene = InspectorController
