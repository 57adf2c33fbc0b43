/*
 * Launches the main fragment under Robolectric with the GL driver shadowed and waits until it is
 * ready. It then polls the main looper, advancing the host clock 0.1 each time, until the splash
 * view's visibility is GONE. Finally it checks that the splash's alpha reached 0.
 */
package app.main

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication

/** The main screen's splash fades once the first frame is up, then leaves the layout (GONE). */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class SplashJobTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun splashIsGoneAfterTheFirstFrame() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        val splash = main.requireView().findViewById<View>(R.id.splash_view)
        // Each poll advances AppStart.host before reading visibility, so time passes for the fade
        // between checks.
        runMainLooperUntil("splash gone") { AppStart.host.run(0.1); splash.visibility == View.GONE }
        assertEquals(0f, splash.alpha)
    }
}
