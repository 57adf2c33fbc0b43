/*
 * Launches the main screen under a large landscape tablet configuration. It taps the header's only
 * Button2 and waits for the overflow menu list, then taps the round landscape button and waits
 * until the organizer fragment is visible.
 */
package app.tablet

import app.main.MainFragment
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Point2
import scene.Button2
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication

/** On a tablet the round landscape button opens the organizer and the header's menu button the menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class], qualifiers = "sw800dp-w1280dp-h800dp-land")
class TabletScreenButtonsTest {
    @After
    fun tearDown() = AppStart.reset()

    /**
     * Touches the button's centre, converted to stage coordinates, then runs the host for 0.5 s so
     * the press is handled.
     */
    private fun tap(main: MainFragment, button: Button2) {
        MainMenu.touch(main, button.localToGlobal(Point2(button.width / 2, button.height / 2)))
        AppStart.host.run(0.5)
    }

    @Test
    fun landscapeButtonOpensTheOrganizerAndHeaderMenuButtonTheMenu() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        AppStart.host.run(1.0)
        val screen = main.win.glView.getHudView() as TabletScreenController
        // single() fails the test if the header holds no Button2 or more than one.
        tap(main, screen.header().children.filterIsInstance<Button2>().single())
        runMainLooperUntil("overflow menu") { AppStart.host.run(0.1); MainMenu.shown(R.id.overflow_menu_list) != null }
        tap(main, screen.getLandscapeButton())
        runMainLooperUntil("organizer") { AppStart.host.run(0.1); main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.isVisible == true }
    }
}
