/*
 * Schedules an exact alarm about one second ahead whose broadcast comes back to this receiver. The
 * receiver then asks the host's notification controller to retry starting the service.
 */
package yo.host.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import core.Logger
import system.AlarmScheduler
import platform.PendingIntentFactory
import yo.host.HostApp

class OngoingNotificationServiceReceiver: BroadcastReceiver() {
    companion object {
        private const val ACTION_START = "yo.host.service.START"
        fun scheduleAlarm(context: Context) {
            val canScheduleAlarm = AlarmScheduler.canScheduleExactAlarms(context)
            Logger.i(
                "OngoingNotificationServiceReceiver",
                "scheduleAlarm: canScheduleExactAlarms=$canScheduleAlarm"
            )

            // Without exact-alarm permission nothing is scheduled, and no retry happens.
            if (!canScheduleAlarm) return

            val i = Intent(context, OngoingNotificationServiceReceiver::class.java)
            i.setPackage(context.packageName)
            i.action = ACTION_START
            // FLAG_CANCEL_CURRENT cancels any pending intent with the same request code and
            // intent, so a repeat call supersedes an earlier pending one.
            val pi = PendingIntentFactory.getBroadcast(context, 42, i, PendingIntent.FLAG_CANCEL_CURRENT)

            // 1 second
            val startTime = System.currentTimeMillis() + 1000
            AlarmScheduler.scheduleExact(context, startTime, pi)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        Logger.i("OngoingNotificationServiceReceiver", "onReceive: $intent")
        if (intent == null) return

        val action = intent.action

        // Other actions are ignored, as is the alarm when the host has no controller.
        if (ACTION_START == action) {
            val controller = HostApp.getInstance().notificationService
            if (controller != null) {
                controller.onAlarm()
            }
        }
    }
}
