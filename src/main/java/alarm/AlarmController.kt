package alarm

import android.content.Context
import android.content.Intent
import rs.lib.mp.event.Signal
import yo.activity.MainActivity
import yo.alarm.lib.AlarmStateManager

/**
 * The app's alarm clock provider: a ringing alarm is told to the main screen through
 * [onAlarmStarted] while that screen is [isActive]; otherwise the main screen is launched for it.
 */
class AlarmController {
    val onAlarmStarted = Signal<AlarmInstance>()
    var isActive = false

    init {
        AlarmStateManager.firedCallback = { context, instance -> onAlarmFired(context, instance) }
    }

    private fun onAlarmFired(context: Context, instance: AlarmInstance) {
        if (isActive) {
            onAlarmStarted.dispatch(instance)
            return
        }
        val intent = Intent(context, MainActivity::class.java)
            .setAction(ACTION_ALARM_TRIGGERED)
            .putExtra("_id", instance.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        const val ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED"
    }
}
