/*
 * Receives CHANGE_STATE broadcasts for one alarm instance and applies the state they carry. Firing
 * stores the state, starts AlarmService and calls firedCallback. Snoozing moves the instance
 * SNOOZE_MINUTES ahead and arms it again. Dismissing deletes the instance and then schedules,
 * deletes or disables its alarm. Arming goes through a broadcast PendingIntent for the instance
 * that later asks for FIRED_STATE, so schedule and cancel must build the same intent. Snooze and
 * dismiss end in done, which stops the ringing service and broadcasts ALARM_DONE.
 */
package yo.alarm.lib

import alarm.Alarm
import alarm.AlarmInstance
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import core.Logger
import system.AlarmScheduler
import platform.PendingIntentFactory
import java.util.Calendar

/**
 * Moves alarm instances between states: scheduled (silent), fired (ringing), snoozed and dismissed.
 * State changes arrive as broadcasts made by [e]; a fired alarm is told to [firedCallback].
 */
class AlarmStateManager : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored, and an id with no stored instance drops the broadcast.
        if (intent.action != CHANGE_STATE) return
        val instance = AlarmInstance.get(context.contentResolver, intent.getLongExtra("_id", -1L)) ?: return
        // A missing state reads as -1 and matches no branch of setState, so only the analytics
        // callback sees it.
        val state = intent.getIntExtra(STATE, -1)
        val tag = intent.getStringExtra(TAG) ?: ""
        if (isDebug) Logger.d("AlarmStateManager", "onReceive: $instance -> $state, $tag")
        trackEventCallback?.invoke("alarm", "state_$state", tag)
        setState(context, instance, state, tag)
    }

    companion object {
        const val CHANGE_STATE = "change_state"
        const val ALARM_DONE = "deskclock.ALARM_DONE"
        private const val STATE = "intent.extra.alarm.state"
        private const val TAG = "intent.extra.alarm.tag"
        const val SNOOZE_MINUTES = 10

        @JvmStatic
        var isDebug = false

        /** (category, action, label) of each state change, for analytics. */
        @JvmStatic
        var trackEventCallback: ((String, String, String) -> Unit)? = null

        /** Told when an instance starts ringing. */
        @JvmStatic
        var firedCallback: ((Context, AlarmInstance) -> Unit)? = null

        /** The broadcast that moves [instance] to [state] (4 snooze, 5 fire, 7 dismiss); [tag] says why. */
        @JvmStatic
        fun createStateChangeIntent(context: Context, tag: String, instance: AlarmInstance, state: Int): Intent =
            Intent(context, AlarmStateManager::class.java)
                .setAction(CHANGE_STATE)
                .setPackage(context.packageName)
                .putExtra("_id", instance.id)
                .putExtra(STATE, state)
                .putExtra(TAG, tag)

        @JvmStatic
        fun setState(context: Context, instance: AlarmInstance, state: Int, tag: String) {
            when (state) {
                AlarmInstance.FIRED_STATE -> {
                    instance.alarmState = state
                    AlarmInstance.update(instance)
                    AlarmService.start(context, instance)
                    firedCallback?.invoke(context, instance)
                }
                AlarmInstance.SNOOZE_STATE -> {
                    // The snooze counts from now, not from the old ring time: snoozing at 07:03
                    // rings again at 07:13.
                    val time = Calendar.getInstance()
                    time.add(Calendar.MINUTE, SNOOZE_MINUTES)
                    instance.setAlarmTime(time)
                    instance.alarmState = state
                    AlarmInstance.update(instance)
                    // The new time is armed before done stops the current ringing. With
                    // FLAG_UPDATE_CURRENT and the same request code, it lands on this instance's
                    // pending intent.
                    schedule(context, instance)
                    done(context, instance, tag)
                }
                AlarmInstance.DISMISSED_STATE -> {
                    // The instance is cancelled before it is deleted, so a deleted instance cannot
                    // fire later.
                    cancel(context, instance)
                    AlarmInstance.delete(instance)
                    val alarm = Alarm.getAlarm(instance.alarmId)
                    if (alarm != null) {
                        // A nonzero daysOfWeek under the 0x7f mask gets a next instance. Otherwise
                        // the alarm is deleted when deleteAfterUse is set, else kept but disabled.
                        if (alarm.daysOfWeek and 0x7f != 0) {
                            scheduleNext(context, alarm)
                        } else if (alarm.deleteAfterUse) {
                            Alarm.deleteAlarm(alarm)
                        } else {
                            alarm.enabled = false
                            Alarm.updateAlarm(alarm)
                        }
                    }
                    done(context, instance, tag)
                }
            }
        }

        private fun done(context: Context, instance: AlarmInstance, tag: String) {
            AlarmService.stop(context)
            // The tag travels as "reason", so listeners of ALARM_DONE can tell why the ringing
            // ended.
            context.sendBroadcast(Intent(ALARM_DONE).setPackage(context.packageName).putExtra("reason", tag).putExtra("_id", instance.id))
        }

        /**
         * The request code is the instance id as an Int. schedule and cancel therefore build
         * matching PendingIntents for one instance.
         */
        private fun firePendingIntent(context: Context, instance: AlarmInstance): PendingIntent =
            PendingIntentFactory.getBroadcast(context, instance.id.toInt(),
                createStateChangeIntent(context, "SCHEDULED", instance, AlarmInstance.FIRED_STATE), PendingIntent.FLAG_UPDATE_CURRENT)

        @JvmStatic
        fun schedule(context: Context, instance: AlarmInstance) {
            AlarmScheduler.scheduleExact(context, instance.getAlarmTime().timeInMillis, firePendingIntent(context, instance))
        }

        @JvmStatic
        fun cancel(context: Context, instance: AlarmInstance) {
            AlarmScheduler.cancel(context, firePendingIntent(context, instance))
        }

        /** Replaces the pending instances of [alarm] with its next ring (none when it is off). */
        @JvmStatic
        fun scheduleNext(context: Context, alarm: Alarm) {
            // Every stored instance of the alarm is cleared first, so at most one stays pending,
            // and a disabled alarm is left with none.
            for (old in AlarmInstance.getInstancesOf(alarm.id)) {
                cancel(context, old)
                AlarmInstance.delete(old)
            }
            if (!alarm.enabled) return
            schedule(context, AlarmInstance.add(alarm.createInstanceAfter(Calendar.getInstance())))
        }

        /** Re-arms every pending instance (after boot or a clock change); missed ones move on. */
        @JvmStatic
        fun fixAlarmInstances(context: Context) {
            val now = Calendar.getInstance()
            for (alarm in Alarm.getAlarms(context.contentResolver, null, null)) {
                val instances = AlarmInstance.getInstancesOf(alarm.id)
                // Only the first stored instance is looked at.
                val pending = instances.firstOrNull()
                // A disabled alarm with no pending instance needs nothing. A disabled one with
                // leftovers falls through to scheduleNext, which clears them.
                if (!alarm.enabled && pending == null) continue
                // A future instance is armed as it is. A past one is replaced: an instance for
                // 07:00 found at 08:00 gives way to a new one after 08:00.
                if (pending != null && pending.getAlarmTime().after(now)) schedule(context, pending)
                else scheduleNext(context, alarm)
            }
        }
    }
}
