package app.landscape.crop

import config.AppConfig

/**
 * A wizard page shown under [title] that tells the user what to do in the wizard's message label;
 * updateLayout() re-places it after the screen's layout.
 */
abstract class SavePage(val title: String, private val message: String) : HostedTask() {
    override fun onStart() {
        host.messageLabel.ensureLabel().setText(AppConfig.localize(message))
        host.messageLabel.setVisible(true)
        updateLayout()
    }

    override fun onStop() {
        host.messageLabel.setVisible(false)
    }

    open fun updateLayout() {
        host.messageLabel.invalidate()
    }
}
