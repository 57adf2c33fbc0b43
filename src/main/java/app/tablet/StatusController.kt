package app.tablet

import app.weather.WeatherStatePanelView
import main.MainNavigator
import rs.lib.mp.event.EventListener
import ui.LayoutContainer

/**
 * The weather status of the phone screen (WeatherStatePanelView): updating, expired, a failed load
 * or a station out of order, at the end edge (see SlideController). Its "Change" opens the
 * location's weather settings, a tap on an error loads the weather again.
 */
class StatusController(private val screen: LandscapeScreen) {
    private val momentModel = screen.getModel().getLocation().getMomentModel()
    private val panel = WeatherStatePanelView(momentModel)
    private val slider = SlideController(panel)
    private val content = panel.getContent() as LayoutContainer

    private val settingsListener = EventListener<Any?> {
        screen.getModel().getNavigator().open(MainNavigator.CURRENT_SETTINGS, true)
    }

    private val updateListener = EventListener<Any?> {
        momentModel.location.threadController.enqueue { momentModel.location.weather.reload(true) }
    }

    // the panel's text changes its size: the screen lays it out again
    private val sizeListener = EventListener<Any?> { screen.invalidate() }

    init {
        // the panel takes taps: Change, or a reload after an error
        panel.setDetailsEnabled(true)
        panel.onSettingsRequest.add(settingsListener)
        panel.onUpdateRequest.add(updateListener)
        content.onSizeChange.add(sizeListener)
    }

    fun getPanel(): WeatherStatePanelView = panel

    /** The panel has its place on the screen; it shows itself while it has a status to tell. */
    fun isActive(): Boolean = true

    fun setOpenX(value: Int) {
        slider.setOpenX(value)
        slider.update()
    }

    fun setClosedX(value: Int) = slider.setClosedX(value)

    fun dispose() {
        panel.onSettingsRequest.remove(settingsListener)
        panel.onUpdateRequest.remove(updateListener)
        content.onSizeChange.remove(sizeListener)
        slider.dispose()
    }
}
