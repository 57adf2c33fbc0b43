/*
 * Drives the live wallpaper's settings screen under Robolectric. Once the preference fragment is
 * resumed, the landscape row starts a pick activity for a result. The test builds that organizer
 * itself, picks or backs out, and hands the result back through the lifecycle Android would run.
 * The chosen id is then read from the shared landscape manager. Last, one click on the parallax
 * switch must show in WallpaperSettings once the screen pauses.
 */
package yo.wallpaper

import android.content.Intent
import android.widget.ListView
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import ui.WallpaperSettings
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import landscape.organizer.LandscapeItemView
import yo.host.ui.landscape.view.CategoryActionsView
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
        // Preferences are looked up on the fragment, so the wait covers both the activity's
        // readiness and the fragment's resume.
        runMainLooperUntil("settings shown") { activity.isReady && activity.getSettingsFragment()?.isResumed == true }
        val fragment = activity.getSettingsFragment() as WallpaperSettingsActivity.WallpaperPreferenceFragment
        // A title of "Landscape" is taken as the sign that the row has its values bound.
        runMainLooperUntil("values shown") { fragment.findPreference<Preference>("landscape")?.title == "Landscape" }

        // the organizer as the row starts it: every row lays out, the categories' actions too, and a
        // tap on the Ocean, low in the list, picks it; the pick comes back in Android's order: the
        // screen stopped behind it, restarted, the result delivered, then resumed; Back there
        // (cancelled) changes nothing
        val landscape = fragment.findPreference<Preference>("landscape")!!
        // The pick runs first, then Back, and the same checks follow both, so a cancelled pick
        // must leave the summary and the stored id as they were.
        for (ok in listOf(true, false)) {
            landscape.performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE", pick.intent.action)
            // Robolectric records started activities without running them, so the organizer is
            // built from a copy of the recorded intent.
            val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, Intent(pick.intent)).setup().get()
            val list = organizer.findViewById<ListView>(R.id.list)
            // Asking the adapter for each position's view inflates every row, including rows that
            // would be off screen.
            val rows = (0 until list.count).map { list.adapter.getView(it, null, list) }
            // first throws if no item equals "Ocean".
            val ocean = (0 until list.count).first { list.adapter.getItem(it) == "Ocean" }
            assertTrue(rows[ocean] is LandscapeItemView && rows.any { it is CategoryActionsView })
            if (ok) list.performItemClick(null, ocean, 0) else organizer.onBackPressedDispatcher.onBackPressed()
            assertTrue(organizer.isFinishing)
            controller.pause().stop().restart()
            // A cancelled organizer may set no result intent, so an empty Intent is passed instead
            // of null.
            shadowOf(activity).receiveResult(pick.intent, shadowOf(organizer).resultCode, shadowOf(organizer).resultIntent ?: Intent())
            controller.resume()
            runMainLooperUntil("the row shows the ocean") { landscape.summary?.toString()?.contains("Ocean") == true }
            assertEquals("com.yowindow.ocean", YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"))
        }

        fragment.findPreference<SwitchPreferenceCompat>("parallax_effect")!!.performClick()
        controller.pause()
        // After a single click the switch must read off, so parallax is expected to start enabled;
        // the check comes after pause.
        assertFalse(WallpaperSettings.parallax.isEnabled)
    }
}
