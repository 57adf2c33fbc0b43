package yo.wallpaper

import android.app.Activity
import android.content.Intent
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import ui.WallpaperSettings
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The live wallpaper's settings, as the wallpaper picker's "Settings" opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class WallpaperSettingsActivityTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun landscapePickedGoesToHomeAndSwitchIsSaved() {
        val controller = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        val activity = controller.get()
        runMainLooperUntil("settings shown") { activity.isReady && activity.getSettingsFragment()?.isResumed == true }
        val fragment = activity.getSettingsFragment() as WallpaperSettingsActivity.WallpaperPreferenceFragment
        runMainLooperUntil("values shown") { fragment.findPreference<Preference>("landscape")?.title == "Landscape" }

        // the organizer's pick comes in Android's order: the screen stopped behind it, restarted,
        // the result delivered, then resumed; Back there (cancelled) changes nothing
        for ((result, picked) in listOf(Activity.RESULT_OK to "com.yowindow.town", Activity.RESULT_CANCELED to "com.yowindow.ocean")) {
            val landscape = fragment.findPreference<Preference>("landscape")!!
            landscape.performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE", pick.intent.action)
            controller.pause().stop().restart()
            shadowOf(activity).receiveResult(pick.intent, result, Intent().putExtra("selectedLandscapeId", picked))
            controller.resume()
            runMainLooperUntil("the row shows the town") { landscape.summary?.toString()?.contains("Town") == true }
            assertEquals("com.yowindow.town", YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"))
        }

        fragment.findPreference<SwitchPreferenceCompat>("parallax_effect")!!.performClick()
        controller.pause()
        assertFalse(WallpaperSettings.parallax.isEnabled)
    }
}
