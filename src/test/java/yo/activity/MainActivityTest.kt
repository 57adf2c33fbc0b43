package yo.activity

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.ListView
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.HostApp
import yo.host.YoWindowApplication
import yo.host.ui.options.SettingsActivity

/** The start: the manifest's Application, the host's load, the launcher activity and its main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class MainActivityTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun applicationInitialisesHostWhoseLoadFinishes() {
        val host = HostApp.getInstance()
        assertNull(host.getStartupError())
        var loaded = false
        host.startLoading { loaded = true }
        runMainLooperUntil("host load") { loaded }
        assertTrue(host.isLoaded())
    }

    /** As the start command does: the main screen, its HUD over the default location's landscape on the GL stage. */
    @Test
    fun launchShowsMainFragmentWithTheHudOverTheLandscape() {
        val activity = AppStart.launchMain().setup().get()
        val main = AppStart.untilReady(activity)
        assertTrue(main.isAdded && main.isResumed)
        assertNotNull(activity.findViewById(yo.app.R.id.main))
        AppStart.host.run(1.0)
        val stage = AppStart.host.stageTrees()
        for (part in listOf("AppPhoneScreen", "HeaderBar", "TimeBar", "PhoneInspectorView", "ForecastPanel", "VillageLandscape")) {
            assertTrue("$part is not on the stage:\n$stage", stage.contains(part))
        }
    }

    @Test
    fun relaunchesItselfWhenNotTaskRoot() {
        val data = Uri.parse("https://yo.local/landscape/1")
        val controller = AppStart.launchMain(Intent(Intent.ACTION_VIEW, data))
        shadowOf(controller.get()).setIsTaskRoot(false)
        val activity = controller.setup().get()
        assertTrue(activity.isFinishing)
        assertNull(activity.fragment)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(data, next.data)
    }

    @Test
    fun settingsResultCodeIsCarriedOutByMainFragment() {
        val controller = AppStart.launchMain().setup()
        val activity = controller.get()
        val main: MainFragment = AppStart.untilReady(activity)
        main.openOptionsActivity()
        val request = shadowOf(activity).nextStartedActivity
        controller.pause()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
        val list = settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        val row = (0 until list.count).first { list.adapter.getItem(it) == "Report weather" }
        list.performItemClick(null, row, 0)
        assertTrue(settings.isFinishing)
        shadowOf(activity).receiveResult(request, shadowOf(settings).resultCode, null)
        controller.resume().postResume()
        AppStart.host.run(0.5)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("send_weather_dialog"))
    }
}
