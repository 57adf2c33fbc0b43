package yo.tv

import android.view.KeyEvent
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import app.tablet.LandscapeButton
import scene.RsButton
import start.ProgramStart
import timebar.TimeBar
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.GeneralOptions

/** The TV's main screen: the remote's DPAD moves the focus over the time and the TV buttons, OK on Reload reloads and on Landscape opens the organizer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative"], qualifiers = "television-notouch-dpad")
class TvScreenTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun dpadMovesTheFocusAndTheTimeReloadReloadsAndLandscapeOpensTheOrganizer() {
        GeneralOptions.setTutorialComplete(true)
        val activity = AppStart.launchMain().setup().get()
        val tv = activity.fragment as TvFragment
        runMainLooperUntil("TV main screen ready") { AppStart.host.run(0.2); (tv.childFragmentManager.fragments.firstOrNull() as? MainFragment)?.isAppReady() == true }
        val main = tv.getRootFragment()
        val navigator = main.win.glView.getStage().cleaner.navigator
        // the remote's keys come to the activity's window, as Android delivers them
        fun press(code: Int) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            AppStart.host.run(0.3)
        }
        // the time bar takes the focus first: right moves the time on
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue("focused: ${navigator.getFocused()}", navigator.getFocused() is TimeBar)
        val moment = main.win.getModel().getMomentModel().moment
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertFalse(moment.isLive())
        // down over the status to the TV buttons' row, then right to Reload
        val focused = (1..3).map { press(KeyEvent.KEYCODE_DPAD_DOWN); navigator.getFocused() }
        assertTrue("focused: $focused", focused.last() is LandscapeButton)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        val reload = navigator.getFocused()
        assertTrue("focused: $reload", reload is RsButton && reload !is LandscapeButton)
        // OK on Reload: the weather of the location shown is dropped and loaded again
        val weather = main.win.getModel().getLocation().weather
        var loads = 0
        weather.current.onChange.add { loads++ }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        runMainLooperUntil("weather reloaded") { AppStart.host.run(0.2); loads > 0 }
        // back left to the Landscape button: OK opens the landscape organizer
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue("focused: ${navigator.getFocused()}", navigator.getFocused() is LandscapeButton)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        runMainLooperUntil("organizer shown") { AppStart.host.run(0.2); main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.isVisible == true }
    }
}
