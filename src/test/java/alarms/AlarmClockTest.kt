package alarms

import alarm.Alarm
import alarm.AlarmInstance
import android.app.AlarmManager
import android.os.Vibrator
import core.ContextHolder
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager

/** The alarm clock: an alarm saved is scheduled with the AlarmManager and, when that fires, rings. */
@RunWith(RobolectricTestRunner::class)
class AlarmClockTest {
    @Test
    fun savedAlarmIsScheduledAndRings() {
        val app = RuntimeEnvironment.getApplication()
        ContextHolder.setContext(app)
        val id = AlarmDatabase.insert(Alarm(hour = 6, minutes = 45, enabled = true, vibrate = true).toValues())

        val scheduled = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val at = Calendar.getInstance().apply { timeInMillis = scheduled.triggerAtTime }
        assertEquals(6 to 45, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        assertTrue(scheduled.triggerAtTime > System.currentTimeMillis())

        // the AlarmManager fires: the broadcast it holds reaches the state manager
        AlarmStateManager().onReceive(app, shadowOf(scheduled.operation).savedIntent)
        val instance = AlarmInstance.getInstancesOf(id).single()
        assertEquals(AlarmInstance.FIRED_STATE, instance.alarmState)
        val ring = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, ring.component?.className)
        Robolectric.buildService(AlarmService::class.java, ring).create().startCommand(0, 1)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }
}
