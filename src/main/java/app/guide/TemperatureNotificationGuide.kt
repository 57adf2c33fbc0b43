/*
 * Offers to show the temperature in the status bar. shouldShow requires notifications to be
 * available and supported, the temperature notification to be off, and the feature not yet marked
 * seen. launch marks the feature seen before showing the notice, so it is offered only once. On
 * dismiss, the temperature notification is turned on only if the action was selected, and the
 * guide then finishes.
 */
package app.guide

import config.AppConfig
import guide.Guide
import options.NotificationOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/** Offers the temperature in the status bar once, while it is off; its action turns it on. */
class TemperatureNotificationGuide(host: AndroidGuideController) : Guide(host) {
    companion object {
        private const val FEATURE_ID = "temperatureNotificationMissing"

        fun shouldShow(): Boolean = YoModel.areNotificationsAvailable && NotificationOptions.isSupported()
            && !NotificationOptions.temperature.isEnabled && !GeneralOptions.wasFeatureSeen(FEATURE_ID)
    }

    override fun launch() {
        val notice = controller.getUi().getNoticeController().createNotice()
        notice.setTitle(AppConfig.translate("Temperature in Status Bar"))
        notice.setText(AppConfig.translate("See the current temperature in the Status Bar"))
        notice.setId("temperature_status")
        notice.setActionLabel(AppConfig.translate("Turn on"))
        notice.setOnDismiss {
            if (notice.isActionSelected()) NotificationOptions.temperature.isEnabled = true
            finish()
        }
        GeneralOptions.markFeatureSeen(FEATURE_ID)
        notice.show()
    }
}
