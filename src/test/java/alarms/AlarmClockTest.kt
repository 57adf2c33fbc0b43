/*
 * Robolectric tests of the alarm path: inserting into the database, scheduling with the
 * AlarmManager, firing, ringing, and the main screen's prompt. Each test inserts an alarm and
 * reads the alarm the insert scheduled from the shadow AlarmManager. It then replays that
 * PendingIntent's saved intent into a new AlarmStateManager to stand for the fire. The main-screen
 * tests launch the main activity with the GL shadows. Prompt opening, state changes and wake-lock
 * release happen asynchronously, so these tests loop with runMainLooperUntil, stepping the host
 * each pass until a condition holds. They check lock-screen mode, FLAG_KEEP_SCREEN_ON and the wake
 * lock after Dismiss, Snooze and an unknown trigger.
 */
package alarms

import alarm.Alarm
import alarm.AlarmInstance
import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import core.ContextHolder
import java.util.Calendar
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.host.YoWindowApplication

/** The alarm clock: an alarm saved is scheduled with the AlarmManager and, when that fires, rings. */
@RunWith(RobolectricTestRunner::class)
class AlarmClockTest {
    @Test
    fun savedAlarmIsScheduledAndRings() {
        val app = RuntimeEnvironment.getApplication()
        // This test has no @Config, so the context holder is given the application by hand before
        // the insert.
        ContextHolder.setContext(app)
        val id = AlarmDatabase.insert(Alarm(hour = 6, minutes = 45, enabled = true, vibrate = true).toValues())

        // The insert by itself must have scheduled an alarm; !! fails the test if none was.
        val scheduled = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val at = Calendar.getInstance().apply { timeInMillis = scheduled.triggerAtTime }
        assertEquals(6 to 45, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        // Local 06:45 that lies strictly in the future is the next occurrence, either today or
        // tomorrow.
        assertTrue(scheduled.triggerAtTime > System.currentTimeMillis())

        // the AlarmManager fires: the broadcast it holds reaches the state manager
        AlarmStateManager().onReceive(app, shadowOf(scheduled.operation).savedIntent)
        val instance = AlarmInstance.getInstancesOf(id).single()
        assertEquals(AlarmInstance.FIRED_STATE, instance.alarmState)
        val ring = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, ring.component?.className)
        // Robolectric does not run started services. The service is built from the popped intent,
        // and startCommand(0, 1) runs it with flags 0 and start id 1. The alarm was saved with
        // vibrate = true, so the vibrator must be on.
        Robolectric.buildService(AlarmService::class.java, ring).create().startCommand(0, 1)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @After
    fun tearDown() = AppStart.reset()

    /** An alarm ringing on the main screen opens its prompt; its screen's Dismiss ends it and lets the screen go: no lock-screen mode, keep-screen-on or wake lock. */
    @Test
    @Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
    fun dismissOnTheMainScreenReleasesTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        // the phone's screen goes off after a second
        Settings.System.putLong(app.contentResolver, "screen_off_timeout", 1000L)
        val activity = AppStart.launchMain().setup().get()
        val main = AppStart.untilReady(activity)
        val id = AlarmDatabase.insert(Alarm(hour = 7, minutes = 30, enabled = true).toValues())
        val scheduled = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // it rings over the lock screen
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        AlarmStateManager().onReceive(app, shadowOf(scheduled.operation).savedIntent)
        val prompt = main.win.glView.getScene().getCurrentPrompt()
        // Each pass steps the host by 0.1 and then rechecks the condition, so the GL scene gets
        // time to open the prompt.
        runMainLooperUntil("alarm prompt") { AppStart.host.run(0.1); prompt.isOpen() }
        assertTrue(activity.isLockScreenMode())
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        activity.findViewById<View>(yo.app.R.id.alarm_dismiss).performClick()
        // the state manager ends the dismissed instance
        runMainLooperUntil("dismissed") { AppStart.host.run(0.1); AlarmInstance.getInstancesOf(id).isEmpty() }
        // Right after Dismiss the wake lock is still held; it only goes once the screen-off
        // timeout has passed.
        assertTrue(activity.isWakeLockHeld)
        // the wake lock goes at the screen-off timeout
        runMainLooperUntil("wake lock released") {
            // Idling the main looper for one second per pass moves time past the 1000 ms timeout
            // within a pass or two.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            AppStart.host.run(0.1)
            !activity.isWakeLockHeld
        }
        assertFalse(activity.isLockScreenMode())
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** The ringing screen's Snooze moves the alarm 10 minutes on and lets the screen go. */
    @Test
    @Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
    fun snoozeOnTheMainScreenMovesTheAlarm10MinutesOn() {
        val app = RuntimeEnvironment.getApplication()
        val activity = AppStart.launchMain().setup().get()
        val main = AppStart.untilReady(activity)
        val id = AlarmDatabase.insert(Alarm(hour = 7, minutes = 30, enabled = true).toValues())
        val scheduled = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        AlarmStateManager().onReceive(app, shadowOf(scheduled.operation).savedIntent)
        val prompt = main.win.glView.getScene().getCurrentPrompt()
        runMainLooperUntil("alarm prompt") { AppStart.host.run(0.1); prompt.isOpen() }

        // The time is taken before the click. The 9 to 11 minute window allows for time passing
        // around the snooze: a snooze at 12:00:00 should ring between 12:09:00 (exclusive) and
        // 12:11:00.
        val snoozed = System.currentTimeMillis()
        activity.findViewById<View>(yo.app.R.id.alarm_snooze).performClick()
        runMainLooperUntil("snoozed") { AppStart.host.run(0.1); AlarmInstance.getInstancesOf(id).single().alarmState == AlarmInstance.SNOOZE_STATE }
        val at = AlarmInstance.getInstancesOf(id).single().getAlarmTime().timeInMillis
        assertTrue("rings at $at", at > snoozed + Duration.ofMinutes(9).toMillis() && at <= snoozed + Duration.ofMinutes(11).toMillis())
        // Unlike Dismiss, no wait follows here: the wake lock must already be gone once the
        // instance is in the snooze state.
        assertFalse(activity.isWakeLockHeld)
    }

    /** A trigger for an alarm that is not there (its instance id unknown) leaves no lock-screen mode or wake lock. */
    @Test
    @Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
    fun unknownAlarmLeavesNoWakeLock() {
        // Instance id 99999 matches no alarm in the fresh test database, so the trigger refers to
        // nothing.
        val trigger = Intent("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED").putExtra("_id", 99999L)
        val activity = AppStart.launchMain(trigger).setup().get()
        // The wake lock is taken at launch, before the main screen is ready, so the release
        // checked below comes from handling the unknown id.
        assertTrue(activity.isWakeLockHeld)
        AppStart.untilReady(activity)
        runMainLooperUntil("wake lock released") { AppStart.host.run(0.1); !activity.isWakeLockHeld }
        assertFalse(activity.isLockScreenMode())
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
