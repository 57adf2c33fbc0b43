package yo.radar

import android.content.Context
import android.widget.TextView
import androidx.core.content.pm.ShortcutManagerCompat
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import yo.host.YoWindowApplication

/** The rain radar: the main screen gives the launcher a shortcut to the home location's radar. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class RadarActivityTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun launcherShortcutOpensTheHomeRadar() {
        AppStart.untilReady(AppStart.launchMain().setup().get())
        val shortcut = ShortcutManagerCompat.getDynamicShortcuts(app).single { it.id == "radar" }
        val radar = Robolectric.buildActivity(RadarActivity::class.java, shortcut.intent).setup().get()
        val shown = (radar.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString()
        assertTrue(shown, shown.contains("Oxford"))
    }
}
