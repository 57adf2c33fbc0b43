package app.tablet

import landscape.LandscapeScreen
import landscape.LandscapeView
import landscape.LandscapeView2
import rs.lib.mp.event.Signal

/**
 * The landscape shown under a HUD screen: the screen's landscape nest, and the [model] of the
 * landscape settings (open while another landscape is previewed).
 */
class HudLandscapeController(private val screen: LandscapeScreen) {
    val model = LandscapeSettingsModel()

    fun getView(): LandscapeView2 = screen.sessionNest()

    fun getLandscapeView(): LandscapeView2 = getView()

    /** The surface the landscape is drawn on: the nest, sized to the screen. */
    fun getSurface(): LandscapeView2 = getView()

    /** The landscape shown in the nest. */
    fun getLandscape(): LandscapeView = getView().landscape
}

/** The landscape settings state; stateEvents tells each change of [active]. */
class LandscapeSettingsModel {
    val stateEvents = Signal<Any?>()

    /** The previewed landscape is for everywhere the geo location goes (the organizer's chooser), not this location alone. */
    var applyToAll = false

    var active = false
        set(value) {
            if (field == value) return
            field = value
            stateEvents.dispatch(value)
        }
}
