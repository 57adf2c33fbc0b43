package app.landscape.transfer

import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.ListView
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/** The organizer's chooser for a geo location home: a landscape picked for "Everywhere I go" is the geo location's, wherever it goes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class LandscapeForEverywhereTest {
    /**
     * Runs even when a test fails, so the shared YoModel state cleared here cannot leak into later
     * tests.
     */
    @After
    fun tearDown() {
        YoModel.remoteConfig.setValues(mapOf("location_onboarding" to "false"))
        YoModel.locationManager.geoLocationInfo.landscape = null
        AppStart.reset()
    }

    /** The first run's onboarding: Allow finds home where the device is. */
    private fun launchAtGeoLocationHome(): MainFragment {
        val app = RuntimeEnvironment.getApplication()
        // The device has to report location support and a last known fix, so that the onboarding's
        // Allow path can find home without a real provider.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        val system = app.getSystemService(LocationManager::class.java)
        shadowOf(system).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, Location(LocationManager.PASSIVE_PROVIDER).apply { latitude = 48.86; longitude = 2.35 })
        // Turns the onboarding on for this launch; tearDown turns it off again.
        YoModel.remoteConfig.setValues(mapOf("location_onboarding" to "true"))
        val activity = AppStart.launchMain().setup().get()
        runMainLooperUntil("onboarding") { activity.findViewById<android.view.View>(R.id.onboarding_allow) != null }
        activity.findViewById<android.view.View>(R.id.onboarding_allow).performClick()
        // Robolectric records the permission request instead of showing a dialog, so the test
        // grants the permissions on the shadow application and then hands the granted result to
        // the activity itself.
        val request = checkNotNull(shadowOf(activity).lastRequestedPermission)
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val main = AppStart.untilReady(activity)
        // Advances the host 0.2 at a time until the location's name is the fix's coordinates,
        // written as "48.86, 2.35".
        runMainLooperUntil("home found") { AppStart.host.run(0.2); main.win.getModel().getLocation().getInfo()?.name == "48.86, 2.35" }
        return main
    }

    /**
     * Clicks the first row whose adapter item equals the text; first throws if no row matches.
     */
    private fun clickRow(list: ListView, row: String) =
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == row }, 0)

    @Test
    fun landscapeSelectedForEverywhereIsTheGeoLocationsLandscape() {
        val main = launchAtGeoLocationHome()
        AppStart.host.run(0.5)
        MainMenu.click(main, "landscape")
        val list = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!.requireView().findViewById<ListView>(R.id.list)
        clickRow(list, "Landscape for: 48.86, 2.35")
        val chooser = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Everywhere I go", (chooser.listView.adapter.getItem(1) as rows.ListRow).title)
        chooser.listView.performItemClick(null, 1, 0)
        chooser.findViewById<android.view.View>(R.id.ok_button)!!.performClick()
        clickRow(list, "Landscape for: Everywhere I go")
        ShadowDialog.getLatestDialog().dismiss()
        clickRow(list, "Experiment")
        // Waits until the host's stage tree shows SummerLandscape, meaning the preview is on
        // screen.
        runMainLooperUntil("Experiment previewed") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("SummerLandscape") }

        // Select on the preview dialog
        MainMenu.pressPreviewButton(main, "Select")

        val manager = YoModel.locationManager
        // The selected landscape is stored on the geo location, while the home city gets "#global"
        // as its landscape id, and the "#home" lookup still returns the selected landscape.
        assertEquals("com.yowindow.village2", manager.geoLocationInfo.landscape)
        assertEquals("#global", LocationInfoCollection.get(manager.resolveCityId(manager.resolveHomeId())).landscapeId)
        assertEquals("com.yowindow.village2", YoModel.landscapeManager.findLandscapeIdForLocationId("#home"))
    }
}
