package app.tablet

import kotlin.math.floor

/**
 * Places the info flow of a HUD screen: under [setTopY], centred across the screen.
 */
class InfoFlowController(private val screen: HudView) {
    private val view = InfoFlowView(screen.getModel())

    fun getView(): InfoFlowView = view

    /** The flow as the screen shows it among its controls. */
    fun getButton(): InfoFlowView = view

    fun setTop(value: Float) = setTopY(value)

    fun dispose() = view.dispose()

    fun setTopY(value: Float) {
        view.validate()
        view.setX(floor((screen.getWidth() - view.getWidth()) / 2f))
        view.setY(value)
    }
}

/** The info flow controller of the tablet screen. */
typealias InfoFlow = InfoFlowController
