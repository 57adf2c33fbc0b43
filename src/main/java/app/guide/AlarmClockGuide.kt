/*
 * Shows a notice about the alarm clock when the feature is not yet marked seen and no alarm is
 * stored. shouldShow makes that check and launch builds the notice. On dismiss, the alarm list
 * opens only if the action was selected, and the guide then finishes.
 */
package app.guide

import alarm.Alarm
import android.content.Context
import android.content.Intent
import config.AppConfig
import guide.Guide
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.options.GeneralOptions

/** Tells of the alarm clock once, while no alarm is set; its action opens the alarm list. */
class AlarmClockGuide(host: AndroidGuideController) : Guide(host) {
    companion object {
        private const val FEATURE_ID = "alarmClock"

        fun shouldShow(context: Context): Boolean {
            if (GeneralOptions.wasFeatureSeen(FEATURE_ID)) return false
            return Alarm.getAlarms(context.contentResolver, null, null).isEmpty()
        }
    }

    override fun launch() {
        val fragment = (controller as AndroidGuideController).getMainFragment()
        val notice = controller.getUi().getNoticeController().createNotice()
        notice.setTitle(AppConfig.translate("Alarm Clock"))
        notice.setText(AppConfig.translate("Wake up with YoWindow"))
        notice.setActionLabel(AppConfig.translate("Open"))
        notice.setOnDismiss {
            if (notice.isActionSelected()) fragment.startActivity(Intent(fragment.requireContext(), AlarmListActivity::class.java))
            finish()
        }
        // The feature is marked seen before the notice shows, so shouldShow returns false from
        // then on, even if the notice is never dismissed.
        GeneralOptions.markFeatureSeen(FEATURE_ID)
        notice.show()
    }
}
