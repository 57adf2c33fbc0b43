/*
 * Launches the main screen twice through AppStart. Each time, the host runs for half a second,
 * exactly one showing dialog is required, and the guide held by the guide controller is recorded.
 * The second guide must be of a different class from the first, so the first launch's guide must
 * not come up again. AppStart is reset after the test.
 */
package app.guide

import androidx.appcompat.app.AlertDialog
import guides.WaterOnPhotoGuide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import start.ProgramStart
import testing.AppStart
import yo.host.YoWindowApplication

/** The guides: each launch of the main screen shows the first guide due, one only. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class AndroidGuideControllerTest {
    @After
    fun tearDown() = AppStart.reset()

    /**
     * Reads the current guide while its dialog is still up. It then dismisses the dialog and
     * closes everything, so that the next launch begins from a new main screen.
     */
    private fun launchGuide(): Any? {
        val controller = AppStart.launchMain().setup()
        val main = AppStart.untilReady(controller.get())
        AppStart.host.run(0.5)
        val shown = ShadowDialog.getShownDialogs().filter { it.isShowing }
        assertEquals(1, shown.size)
        val guide = main.win.getGuideController().getCurrentGuide()
        (shown.single() as AlertDialog).dismiss()
        AppStart.closeAll()
        return guide
    }

    @Test
    fun eachLaunchShowsOneGuideNotShownBefore() {
        val first = launchGuide()
        assertTrue(first is WaterOnPhotoGuide)
        val second = launchGuide()
        assertNotEquals(first!!.javaClass, second?.javaClass)
    }
}
