package intents

import android.content.Context
import android.content.Intent
import android.provider.AlarmClock

/** Intents a clock widget starts: the device's alarm list. */
class ClockIntentFactory(private val context: Context) {
    fun createAlarmsIntent(): Intent = Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
