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

    fun getInspector(): ClassicInspectorView = inspector

    /** The folder's panel (tablet): the temperature as its title over the inspector; made on first use. */
    private val panelView by lazy { Panel() }

    fun getPanel(): Panel = panelView

    inner class Panel : StackBox(true, 0f) {
        // on its first stage add, so that its children get the stage (and their doInit) before its first layout
        override fun doInit() {
            addChild(temperatureIndicator)
            addChild(inspector)
        }

        fun getTitleView(): TemperatureIndicator = temperatureIndicator

        /** Folds the inspector back (compact). */
        fun reset() = folder.setShown(false)

        fun setPadding(value: Int) {
            inspector.setSidePadding(value)
            invalidate()
        }
    }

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

/** The inspector folder controller of the tablet screen. */
typealias InspectorFolder = InspectorController
