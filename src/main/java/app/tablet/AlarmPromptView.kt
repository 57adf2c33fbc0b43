package app.tablet

import config.AppConfig
import main.MainModel
import scene.RsButton

/**
 * The prompt to set the alarm clock, among the phone screen's actions: a button that asks the
 * host to open the alarm clock. Hidden until the screen offers it (setVisible).
 */
class AlarmPromptView(private val model: MainModel) : StackBox(true, 0f) {
    private val button = RsButton()

    init {
        button.setSkinName("action-button")
        button.init()
        button.labelValue = AppConfig.translate("Alarm Clock")
        button.onClick.addListener(rs.lib.mp.event.EventListener<Any?> { model.getNavigator().openAlarmClock() })
        addChild(button)
        isVisible = false
    }
}
