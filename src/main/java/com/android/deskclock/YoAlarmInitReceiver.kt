package com.android.deskclock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import yo.alarm.lib.AlarmStateManager

/**
 * Re-arms the alarms after boot, an app update or a clock change (the system forgets them), and
 * once at the app's first start in a process.
 */
class YoAlarmInitReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AlarmStateManager.fixAlarmInstances(context)
    }

    companion object {
        private var initialized = false

        @JvmStatic
        fun init(context: Context?) {
            if (initialized || context == null) return
            initialized = true
            AlarmStateManager.fixAlarmInstances(context.applicationContext)
        }
    }
}
