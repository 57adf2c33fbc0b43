/*
 * Prompts for the exact-alarm permission and completes at once if AlarmPermissions reports it
 * granted. Otherwise start shows a DialogFactory dialog whose action opens the system exact-alarm
 * settings. Any dismissal completes the guide, including one caused by stop.
 */
package app.guide

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.debug.HostFragmentBase as AndroidWindow
import alarm.AlarmPermissions
import dialog.DialogFactory
import guide.Guide

class ExactAlarmGuide(controller: AndroidGuideController) : Guide(controller) {

    init {
        isExclusive = true
    }

    private var dialog: AlertDialog?  = null

    private fun showExactAlarmDialog() {
        val activity = (controller.home as AndroidWindow).fragment.requireActivity()
        val dialog = DialogFactory.create(activity) {
            // The exact-alarm settings action exists only from API 31; check throws
            // IllegalStateException on lower levels.
            check(Build.VERSION.SDK_INT >= 31)
            activity.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
        }
        dialog.setOnDismissListener(this::onDialogDismissed)
        this.dialog = dialog
        dialog.show()
    }

    private fun onDialogDismissed(di: DialogInterface) {
        complete()
    }

    /**
     * When permission is already granted the guide calls complete() at once without showing a
     * dialog.
     */
    override fun start() {
        val host = controller.home as AndroidWindow
        if (AlarmPermissions.isGranted(host.context)) {
            complete()
            return
        }
        showExactAlarmDialog()
    }

    /**
     * Dismissing a shown dialog also fires onDialogDismissed, so stopping completes the guide.
     */
    override fun stop() {
        dialog?.dismiss()
        dialog = null
    }
}
