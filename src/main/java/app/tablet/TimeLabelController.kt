package app.tablet

import config.AppConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor
import rs.lib.mp.event.EventListener
import scene.RsButton

/** The label of the shown moment's day ("Today", "Tomorrow" or the date), centred on the x it is put at. */
class TimeLabelController(private val screen: HudView) {
    private val moment = screen.getModel().getLocation().getMomentModel().momentController.moment
    private val view = RsButton().apply {
        setSkinName("message-label")
        init()
        setInteractive(false)
    }
    private val momentListener = EventListener<Any?> { screen.getThreadController().post { update() } }

    init {
        moment.onChange.addListener(momentListener)
        update()
    }

    fun getView(): RsButton = view

    /** Puts the label's centre at [x], its top at [y]. */
    fun setPosition(x: Float, y: Float) {
        view.validate()
        view.setX(floor(x - view.getWidth() / 2f))
        view.setY(y)
    }

    private fun update() {
        view.labelValue = when {
            moment.isToday() -> AppConfig.translate("Today")
            moment.isTomorrow() -> AppConfig.translate("Tomorrow")
            else -> SimpleDateFormat("EEE, d MMM", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(moment.getLocalTimeMs()))
        }
    }

    fun dispose() {
        moment.onChange.removeListener(momentListener)
        view.dispose()
    }
}
