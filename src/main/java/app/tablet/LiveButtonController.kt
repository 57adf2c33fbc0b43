package app.tablet

import config.AppConfig
import rs.lib.mp.event.EventListener
import scene.RsButton

/**
 * The "Live" button: it slides in (see SlideController) while the moment shown is not live, and a
 * click takes the moment back to live time.
 */
open class LiveButtonController(private val screen: HudView) {
    private val button = RsButton()
    private val slider = SlideController(button)
    private val momentController = screen.getModel().getLocation().getMomentModel().momentController

    private val clickListener = EventListener<Any?> { momentController.goLive() }

    private val momentListener = EventListener<Any?> {
        screen.getThreadController().post { update() }
    }

    init {
        button.setSkinName("yo-live-button")
        button.init()
        button.labelValue = AppConfig.translate("Live")
        button.onClick.addListener(clickListener)
        momentController.moment.onChange.addListener(momentListener)
    }

    /** The sliding part (the button itself). */
    fun getPanel(): RsButton = button

    fun getButton(): RsButton = button

    fun getContainer(): RsButton = button

    fun setTargetX(value: Int) = setShownX(value)

    /** The button is slid in (the moment shown is not live). */
    fun isOpen(): Boolean = slider.isOpen()

    fun setShownX(value: Int) = slider.setOpenX(value)

    fun setHiddenX(value: Int) = slider.setClosedX(value)

    fun update() {
        slider.setOpen(!momentController.moment.isLive())
        slider.update()
    }

    fun dispose() {
        button.onClick.removeListener(clickListener)
        momentController.moment.onChange.removeListener(momentListener)
        slider.dispose()
    }
}
