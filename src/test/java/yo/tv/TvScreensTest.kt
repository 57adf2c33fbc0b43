/*
 * Runs the app under the television qualifier. One test launches the main activity and checks the
 * TV buttons that AppTabletScreenController holds. The others build TvSettingsActivity and walk
 * its leanback guided steps. The helpers tvSettings, current and click find the step shown and
 * press its actions by title. Results are checked through SoundOptions, WeatherManager, the
 * options.json file and the descriptions shown on each step's actions. SystemDaydreamClosed is
 * applied only to the daydream test, where it makes starting the system TV settings fail.
 */
package yo.tv

import android.app.Activity
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.widget.TextView
import androidx.leanback.app.GuidedStepSupportFragment
import app.tablet.AppTabletScreenController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation
import rs.lib.mp.pixi.DisplayContainer
import scene.RsButton
import settings.DaydreamFragment
import settings.SettingsMainFragment
import settings.SoundVolumeFragment
import settings.WeatherFragment
import settings.WeatherProviderFragment
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.weather.WeatherManager
import yo.tv.settings.TvSettingsActivity
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** On a TV: the main screen with its buttons, the TV settings and the daydream help. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class], qualifiers = "television")
class TvScreensTest {
    /** The system's daydream settings screen, which the app may not open (not exported on the device). */
    @Implements(Instrumentation::class)
    class SystemDaydreamClosed : ShadowInstrumentation() {
        /**
         * Any intent aimed at the com.android.tv.settings package throws SecurityException, as a
         * non-exported activity would; every other start goes through the normal Robolectric
         * instrumentation.
         */
        @Implementation
        override fun execStartActivity(who: Context, thread: IBinder?, token: IBinder?, target: Activity?, intent: Intent, requestCode: Int, options: Bundle?): Instrumentation.ActivityResult? {
            if (intent.component?.packageName == "com.android.tv.settings") throw SecurityException("Permission Denial: not exported")
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options)
        }
    }

    @After
    fun tearDown() {
        // Resets the app start shared by the tests, so each one launches afresh.
        AppStart.reset()
        // isDebugMode is set on DebugOptions itself, so it is cleared here to keep it from
        // reaching other tests.
        DebugOptions.isDebugMode = false
    }

    @Test
    fun mainScreenOnTvShowsItsButtonsAndSettingsOpensTvSettings() {
        val tv = tvMain()
        val activity = tv.requireActivity()
        val screen = tv.win.glView.getHudView() as AppTabletScreenController
        // tvButtons is read by reflection with isAccessible; renaming that field makes
        // getDeclaredField throw NoSuchFieldException.
        val buttons = AppTabletScreenController::class.java.getDeclaredField("tvButtons").apply { isAccessible = true }.get(screen) as DisplayContainer
        assertEquals(3, buttons.children.size) // landscape, reload, settings
        // the settings button's click (the test host can't draw this screen: its batches need the native GL library)
        (buttons.children[2] as RsButton).onClick.dispatch(null)
        // The host runs for half a second so the click's handling can start the activity;
        // nextStartedActivity then takes that start off the queue.
        AppStart.host.run(0.5)
        assertEquals(TvSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    /** The app started on the TV, its main screen ready inside the TvFragment. */
    private fun tvMain(): TvFragment {
        val activity = AppStart.launchMain().setup().get()
        runMainLooperUntil("main screen shown") { activity.fragment != null }
        val tv = activity.fragment as TvFragment
        // && short-circuits, so getRootFragment is called only once the fragment's view exists.
        runMainLooperUntil("main screen ready") { AppStart.host.run(0.2); tv.view != null && tv.getRootFragment().isAppReady() }
        return tv
    }

    private fun tvSettings(): TvSettingsActivity {
        val activity = Robolectric.buildActivity(TvSettingsActivity::class.java).setup().get()
        // The settings are ready once the first guided step shown is SettingsMainFragment.
        runMainLooperUntil("settings shown") { current(activity) is SettingsMainFragment }
        return activity
    }

    /**
     * The cast only works for TvSettingsActivity; the result is null while no guided step is
     * shown.
     */
    private fun current(a: Activity) = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment((a as TvSettingsActivity).supportFragmentManager)

    private fun click(a: Activity, title: String) {
        // first throws NoSuchElementException when no action has that title.
        val step = current(a)!!
        step.onGuidedActionClicked(step.actions.first { it.title == title })
        // Idling the main looper runs the pending fragment transactions, so the next step is in
        // place before the caller reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun tvSettingsSoundVolumeIsSaved() {
        val activity = tvSettings()
        click(activity, "Sound")
        assertTrue(current(activity) is SoundVolumeFragment)
        click(activity, "70%")
        // The 70% row sets the volume to 0.7, compared within 0.001.
        assertEquals(0.7f, SoundOptions.volume, 0.001f)
        // a volume a row set checks only that row (60% is 60.000004 in float)
        click(activity, "60%")
        activity.onBackPressed()
        runMainLooperUntil("back on the settings") { current(activity) is SettingsMainFragment }
        click(activity, "Sound")
        // After Back and reopening, the step is rebuilt from the stored volume, and only the last
        // row picked, 60%, may be checked.
        assertEquals(listOf("60%"), current(activity)!!.actions.filter { it.isChecked }.map { it.title })
    }

    /** The TV settings' weather: Foreca picked for the current weather asks about the forecast too; confirmed, the choice is saved and the summaries show it. */
    @Test
    fun tvSettingsForecaPickedIsConfirmedSavedAndShown() {
        val activity = tvSettings()
        click(activity, "Weather")
        click(activity, "Current weather")
        runMainLooperUntil("providers listed") { current(activity) is WeatherFragment }
        click(activity, "Foreca")
        // Leaving the provider list after a pick raises a confirmation dialog about the forecast.
        activity.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        // The positive button confirms, which sets the forecast provider to the same id as the
        // current one, as both asserts below check.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        runMainLooperUntil("back on the weather step") { current(activity) is WeatherProviderFragment }
        assertEquals("foreca", WeatherManager.getProviderId(WeatherManager.CURRENT))
        assertEquals("foreca", WeatherManager.getProviderId(WeatherManager.FORECAST))
        val options = java.io.File(activity.filesDir, "options.json")
        // The options file is written later, so the loop waits for its text to hold the current
        // provider's entry.
        runMainLooperUntil("choice saved") { options.exists() && options.readText().contains("\"current\":\"foreca\"") }
        val name = WeatherManager.getProviderName("foreca")
        assertEquals(name, current(activity)!!.actions.first { it.title == "Current weather" }.description)
        activity.onBackPressed()
        runMainLooperUntil("back on the settings") { current(activity) is SettingsMainFragment }
        // The Weather row's description shows the current and forecast providers' names, joined by
        // " / ".
        assertEquals("$name / $name", current(activity)!!.actions.first { it.title == "Weather" }.description)
    }

    /** A stored current provider no row lists ("pws"): leaving without a pick keeps it, and Default picked is saved. */
    @Test
    fun tvSettingsUnlistedCurrentProviderIsKeptOrReplaced() {
        val activity = tvSettings()
        // The stored provider is set to an id no row lists before the step opens.
        WeatherManager.setProviderId(WeatherManager.CURRENT, "pws")
        click(activity, "Weather")
        click(activity, "Current weather")
        runMainLooperUntil("providers listed") { current(activity) is WeatherFragment }
        activity.onBackPressed()
        runMainLooperUntil("back on the weather step") { current(activity) is WeatherProviderFragment }
        // Leaving without a pick keeps the unlisted id.
        assertEquals("pws", WeatherManager.getProviderId(WeatherManager.CURRENT))
        click(activity, "Current weather")
        runMainLooperUntil("providers listed again") { current(activity) is WeatherFragment }
        click(activity, "Default")
        activity.onBackPressed()
        runMainLooperUntil("back on the weather step again") { current(activity) is WeatherProviderFragment }
        // The Default row stores the id "default".
        assertEquals("default", WeatherManager.getProviderId(WeatherManager.CURRENT))
    }

    /** The TV settings' water, for a location whose photo landscape (a .yla opened with the app) has water: Off, then Back shows "Off". */
    @Test
    @Config(shadows = [ProgramStart.DocumentsQuery::class])
    fun tvSettingsWaterOffIsShownAfterBack() {
        val lake = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "lake.yla")
        // Builds a .yla zip holding a landscape.ywlj description (a picture with water at horizon
        // level 200) and a 64 by 32 photo.jpg.
        ZipOutputStream(lake.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("landscape.ywlj"))
            zip.write("""{"type":"picture","name":"Lake","water":{"horizonLevel":200}}""".toByteArray())
            zip.putNextEntry(ZipEntry("photo.jpg"))
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, zip)
        }
        val main = AppStart.launchMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(lake))).setup().get()
        runMainLooperUntil("storage folder asked") { AppStart.host.run(0.2); shadowOf(main).peekNextStartedActivityForResult() != null }
        // Answers the storage folder request with the primary Documents tree, so the opened
        // landscape can be saved.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments")))
        runMainLooperUntil("lake saved for the location") {
            AppStart.host.run(0.2)
            // The landscape's id is the .yla file's URI string, so this waits until it is the one
            // assigned to the selected location.
            YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId) == Uri.fromFile(lake).toString()
        }
        val activity = tvSettings()
        click(activity, "Water")
        click(activity, "Off")
        activity.onBackPressed()
        runMainLooperUntil("back on the settings") { current(activity) is SettingsMainFragment }
        // After Back, the Water row's description shows the value just picked.
        assertEquals("Off", current(activity)!!.actions.first { it.title == "Water" }.description)
    }

    @Test
    @Config(shadows = [SystemDaydreamClosed::class])
    fun daydreamShowsItsHelpWhereTheSystemScreenCanNotOpen() {
        val activity = tvSettings()
        click(activity, "Daydream")
        val help = current(activity) as DaydreamFragment
        // With the system screen's start refused by the shadow, the daydream step shows the app's
        // own help text instead.
        assertTrue(help.requireView().findViewById<TextView>(yo.app.R.id.help).text.contains("choose YoWindow"))
    }
}
