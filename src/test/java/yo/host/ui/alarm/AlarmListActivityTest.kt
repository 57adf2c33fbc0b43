/*
 * Opens the alarm list from the main screen's popup menu and checks the alarm seeded on first
 * launch. The menu is opened through the navigator on the GL thread. The alarm item is then
 * clicked in the latest popup window, and the recorded intent must target AlarmListActivity; the
 * ACTION_VIEW_ALARM action must resolve to the same activity. openList builds a fresh
 * AlarmListActivity from that intent twice, and both times the list holds exactly one row, so
 * building it again adds no second seeded alarm.
 */
package yo.host.ui.alarm

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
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
import yo.host.YoWindowApplication

/** The alarm list, from the main screen's menu alarm icon: on the first launch it holds the 08:00 alarm, seeded once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class AlarmListActivityTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun menuAlarmIconOpensTheListWithTheSeededAlarm() {
        val main = AppStart.launchMain().setup().get()
        val screen = AppStart.untilReady(main)
        // The call is posted to the GL thread, so the popup is looked up only after the host has
        // run.
        screen.win.getGlThread().post { screen.getNavigator().openMenu() }
        AppStart.host.run(0.3)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(yo.app.R.id.alarm).performClick()
        val request = shadowOf(main).nextStartedActivity
        assertEquals(AlarmListActivity::class.java.name, request.component?.className)
        // the app's alarm action reaches the same screen
        val pm = RuntimeEnvironment.getApplication().packageManager
        val viewAlarm = Intent("com.trigg.alarmclock.ACTION_VIEW_ALARM").setPackage(main.packageName)
        assertEquals(AlarmListActivity::class.java.name, pm.resolveActivity(viewAlarm, 0)?.activityInfo?.name)

        val rows = openList(request)
        assertEquals(1, rows.count)
        val row = rows.adapter.getView(0, null, rows) as CheckedTextView
        // trim drops whitespace around the row text so only the time string is compared.
        assertEquals("8:00", row.text.trim())
        // opened again in the same launch: the seeded alarm is still the only one
        assertEquals(1, openList(request).count)
    }

    private fun openList(request: Intent): ListView {
        val list = Robolectric.buildActivity(AlarmListActivity::class.java, request).setup().get()
        // The list is searched only once the activity reports ready and its fragment has a view.
        runMainLooperUntil("alarm list shown") { list.isReady && list.fragment?.view != null }
        val root = list.fragment!!.requireView() as ViewGroup
        // single throws unless exactly one direct child of the fragment's root is a ListView.
        return (0 until root.childCount).map { root.getChildAt(it) }.single { it is ListView } as ListView
    }

}
