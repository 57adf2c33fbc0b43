package app.tablet

import config.AppConfig
import rs.lib.mp.event.EventListener
import scene.RsButton

/**
 * The status of the phone screen: while the location's weather is being updated, a message label
 * slides in at the end edge (see SlideController) and the screen lays itself out again.
 */
class StatusController(private val screen: LandscapeScreen) {
    private val panel = RsButton()
    private val slider = SlideController(panel)
    private var active = false
    private val weather = screen.getModel().getLocation().getSelectedLocation().weather

    private val weatherListener = EventListener<Any?> {
        screen.getThreadController().post { update() }
    }

    init {
        panel.setSkinName("message-label")
        panel.init()
        panel.setInteractive(false)
        weather.onChange.addListener(weatherListener)
        weather.onNewTask.addListener(weatherListener)
        update()
    }

    fun getPanel(): RsButton = panel

    /** True while there is a status to show. */
    fun isActive(): Boolean = active

    fun setOpenX(value: Int) {
        slider.setOpenX(value)
        slider.update()
    }

    fun setClosedX(value: Int) = slider.setClosedX(value)

    private fun update() {
        val loading = weather.weatherTask != null
        if (loading) panel.labelValue = AppConfig.translate("Updating weather") + "..."
        slider.setOpen(loading)
        if (active == loading) return
        active = loading
        screen.invalidate()
    }

    fun dispose() {
        weather.onChange.removeListener(weatherListener)
        weather.onNewTask.removeListener(weatherListener)
        slider.dispose()
    }
}
