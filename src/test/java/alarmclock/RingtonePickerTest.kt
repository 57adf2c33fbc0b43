/*
 * A Robolectric test of an alarm's sound, run from the main screen's menu. Robolectric starts no
 * activities itself, so the test pops each started intent and builds that activity by hand: first
 * the alarm list, then the ringtone picker. It adds an alarm and checks its default ringtone. It
 * then opens the alarm's sound entry, picks Silence in the picker, hands the picker's result back
 * to the list, and checks that the stored ringtone is now empty. tearDown resets AppStart after
 * the test.
 */
package alarmclock

import alarm.Alarm
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.alarm.AlarmListActivity
import yo.host.ui.alarm.RingtonePickerActivity

/** The alarm's sound: the alarm list, reached by the menu's alarm icon, edits an alarm's sound with the ringtone picker, and the alarm keeps the tone picked. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class RingtonePickerTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun theTonePickedForAnAlarmIsSavedOnIt() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        MainMenu.open(main)
        MainMenu.clickIcon(R.id.alarm)
        // nextStartedActivity pops the intent the menu click started, and the list activity is
        // built from that intent.
        val listIntent = shadowOf(main.requireActivity()).nextStartedActivity
        assertEquals(AlarmListActivity::class.java.name, listIntent.component?.className)
        val alarms = Robolectric.buildActivity(AlarmListActivity::class.java, listIntent).setup().get()

        // an alarm added at the time picked
        val before = Alarm.getAlarms(alarms.contentResolver, null, null).map { it.id }
        MainMenu.views(alarms.window.decorView).filterIsInstance<Button>().single { it.text == "Add" }.performClick()
        (MainMenu.dialogs().last() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Comparing with the ids read before the click picks out the alarm this test added,
        // whatever alarms were already there. single fails the test if there is not exactly one
        // new alarm.
        val alarm = Alarm.getAlarms(alarms.contentResolver, null, null).single { it.id !in before }
        assertEquals(AlarmListFragment.yoWindowUri.toString(), alarm.ringtone)

        // a long tap edits it: its sound opens the picker for its result
        val list = MainMenu.views(alarms.window.decorView).filterIsInstance<ListView>().single()
        val row = (0 until list.count).single { (list.adapter.getItem(it) as Alarm).id == alarm.id }
        list.onItemLongClickListener.onItemLongClick(list, null, row, 0)
        (MainMenu.dialogs().last() as AlertDialog).listView.performItemClick(null, 1, 0)
        val pick = shadowOf(alarms).nextStartedActivityForResult
        assertEquals(RingtonePickerActivity::class.java.name, pick.intent.component?.className)
        // The picker is built from the exact intent the list sent, so it opens with the alarm's
        // current tone checked.
        val picker = Robolectric.buildActivity(RingtonePickerActivity::class.java, pick.intent).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // the YoWindow sound is checked; Silence is picked
        assertEquals(1, dialog.listView.checkedItemPosition)
        dialog.listView.performItemClick(null, 0, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs any work posted by the OK click before the picker's result
        // code and intent are read.
        shadowOf(Looper.getMainLooper()).idle()
        // The list has to be given the result by hand, because the two activities were built
        // separately.
        shadowOf(alarms).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("", Alarm.getAlarms(alarms.contentResolver, null, null).single { it.id == alarm.id }.ringtone)
    }
}
