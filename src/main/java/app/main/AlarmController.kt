package app.main

import alarm.AlarmInstance
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import config.AppConfig
import core.Logger
import yo.alarm.lib.AlarmStateManager

/**
 * The ringing alarm on the main screen: a prompt to snooze or dismiss it. Back and leaving the
 * screen snooze it; an ALARM_DONE broadcast (the alarm ended elsewhere) closes the prompt.
 */
class AlarmController(private val fragment: MainFragment) {
    private var instance: AlarmInstance? = null
    private var dialog: AlertDialog? = null
    private var receiver: BroadcastReceiver? = null

    fun handleAlarmIntent(intent: Intent) {
        if (!intent.hasExtra("_id")) {
            Logger.log("AlarmController", "handleAlarmIntent: no alarm instance id")
            return
        }
        val alarm = AlarmInstance.get(fragment.requireContext().contentResolver, intent.getLongExtra("_id", -1L)) ?: return
        onAlarmStarted(alarm)
    }

    fun onAlarmStarted(alarm: AlarmInstance) {
        instance = alarm
        registerReceiver()
        dialog?.dismiss()
        val time = String.format("%d:%02d", alarm.hour, alarm.minutes)
        dialog = AlertDialog.Builder(fragment.requireActivity())
            .setTitle(if (alarm.label.isEmpty()) AppConfig.translate("Alarm Clock") else alarm.label)
            .setMessage(time)
            .setCancelable(false)
            .setPositiveButton(AppConfig.translate("Dismiss")) { _, _ -> finish("DISMISS_MAIN_DIALOG", AlarmInstance.DISMISSED_STATE) }
            .setNegativeButton(AppConfig.translate("Snooze")) { _, _ -> finish("SNOOZE_MAIN_DIALOG", AlarmInstance.SNOOZE_STATE) }
            .show()
    }

    private fun finish(reason: String, state: Int) {
        val alarm = instance ?: return
        instance = null
        hide()
        val context = fragment.requireContext().applicationContext
        context.sendBroadcast(AlarmStateManager.e(context, reason, alarm, state))
    }

    private fun hide() {
        dialog?.dismiss()
        dialog = null
    }

    /** Back snoozes a ringing alarm. */
    fun onBackPressed(): Boolean {
        if (instance == null) return false
        finish("SNOOZE_BACK", AlarmInstance.SNOOZE_STATE)
        return true
    }

    fun onPause() {
        finish("SNOOZE_PAUSE", AlarmInstance.SNOOZE_STATE)
    }

    fun onStop() {
        unregisterReceiver()
    }

    fun dispose() {
        hide()
        unregisterReceiver()
    }

    private fun registerReceiver() {
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getLongExtra("_id", -1L) != instance?.id) return
                instance = null
                hide()
                unregisterReceiver()
            }
        }
        receiver = r
        ContextCompat.registerReceiver(fragment.requireActivity(), r, IntentFilter(AlarmStateManager.ALARM_DONE), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun unregisterReceiver() {
        val r = receiver ?: return
        receiver = null
        fragment.activity?.unregisterReceiver(r)
    }
}
