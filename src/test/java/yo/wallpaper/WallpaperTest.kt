/*
 * Runs the wallpaper engine inside the ProgramStart host: launch creates one engine, and repeated
 * host.run calls advance it while the tests poll the stage-tree dump or the landscape objects. The
 * first test follows one engine from showing the home landscape and its weather panel, through
 * hiding, which stops the landscape's play, to destroy, which disposes its renderer. The second
 * picks the ocean in the settings activity and closes it, then checks that a newly launched
 * wallpaper shows the ocean with the home location's place and weather.
 */
package yo.wallpaper

import android.app.Activity
import android.content.Intent
import androidx.preference.Preference
import ocean.OceanLandscape
import ocean.OceanLife
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Point2
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The live wallpaper's engine, as the home screen runs it (ProgramStart plays the system and GL host). */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class,
    shadows = [ProgramStart.GlDriver::class, ProgramStart.WallpaperHost::class, ProgramStart.NativeGl::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative"],
)
class WallpaperTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun engineShowsTheHomeLandscapeStopsItWhenHiddenAndIsDisposed() {
        val host = AppStart.host
        // the wallpaper starts the process: its engine waits for the host's load
        host.launch("yo.wallpaper.Wallpaper", Intent(), 1.0)
        // single fails unless launch created exactly one engine.
        val engine = host.wallpaperEngines.single()
        // Each poll advances the host by 0.2 before it reads the stage trees, so the engine makes
        // progress between checks.
        runMainLooperUntil("the home location's landscape on the wallpaper") { host.run(0.2); host.stageTrees().contains("VillageLandscape") }
        // the panel shows the home's weather (temperature) and its sunrise
        runMainLooperUntil("the home's weather on the wallpaper's panel") {
            host.run(0.2)
            val tree = host.stageTrees()
            // The first pattern matches a text attribute that opens with an optional minus, digits
            // and a degree sign, such as text="-3°; the second needs a node named [sunrise] whose
            // text begins with a digit on the same line.
            Regex("text=\"-?\\d+°").containsMatchIn(tree) && Regex("name=\\[sunrise\\][^\n]*text=\"\\d").containsMatchIn(tree)
        }
        val landscape = engine.getMainView().content.landscape.getView()
        assertTrue(landscape.isPlay())
        engine.onVisibilityChanged(false)
        // Visibility and destroy take effect on the next host step, hence a short run before each
        // check.
        host.run(0.1)
        assertFalse(landscape.isPlay())
        engine.onDestroy()
        host.run(0.1)
        assertTrue(engine.surfaceView.renderer.isDisposed)
    }

    @Test
    fun oceanChosenForHomePlaysWithHomesPlaceAndWeather() {
        // the user picks the Ocean for home in the wallpaper's settings
        val settings = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        val activity = settings.get()
        runMainLooperUntil("settings shown") { activity.isReady && activity.getSettingsFragment()?.isResumed == true }
        (activity.getSettingsFragment() as WallpaperSettingsActivity.WallpaperPreferenceFragment).findPreference<Preference>("landscape")!!.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The organizer is skipped: RESULT_OK with a selectedLandscapeId extra is the result the
        // settings screen is handed.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("selectedLandscapeId", "com.yowindow.ocean"))
        // The settings activity is destroyed before the wallpaper starts, so the ocean has to come
        // from what it saved, not from the activity.
        settings.pause().stop().destroy()

        val host = AppStart.host
        host.launch("yo.wallpaper.Wallpaper", Intent(), 1.0)
        val engine = host.wallpaperEngines.single()
        // The landscape view is read once and its landscape field is polled, so the ocean must be
        // swapped into this same view.
        val nest = engine.getMainView().content.landscape.getView()
        runMainLooperUntil("the ocean on the wallpaper") { host.run(0.2); (nest.landscape as? OceanLandscape)?.isOnStage == true }
        // One more second of host time lets the ocean settle before its model is read.
        host.run(1.0)
        // one location and moment serve the wallpaper's panel and its landscape: home's
        val location = nest.context.location
        // assertSame checks identity: the engine's moment and the landscape share a single
        // location object.
        assertSame(engine.moment.location, location)
        assertEquals(YoModel.locationManager.resolveHomeId(), location.resolvedId)
        assertNotNull(location.info)
        assertNotNull(location.weather.current.record)
        // the ocean is fitted to the screen: its horizon below the top
        val life = nest.landscape.requireModel().rootPart.children.first { it is OceanLife } as OceanLife
        // Mapping the OceanLife root's origin to global coordinates gives a positive y when its
        // horizon sits below the top of the screen.
        assertTrue(life.rootDisplay.localToGlobal(Point2(0f, 0f), Point2()).y > 0f)
        engine.onDestroy()
    }
}
