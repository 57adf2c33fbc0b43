package app.tablet

import app.clock2.TimeIndicator

/**
 * The time indicator of a HUD screen: it shows the time of the moment shown (live or picked).
 */
class TimeIndicatorController(screen: HudView) {
    private val view = TimeIndicator(screen.getModel().getLocation().getMomentModel().momentController.moment)

    fun getView(): TimeIndicator = view

    /** The display object to move (the view itself). */
    fun getRoot(): TimeIndicator = view

    /** The indicator's icon part, which the tablet screen places the time label beside. */
    fun getIcon(): TimeIndicator = view

    fun dispose() = view.dispose()
}
