package b8

import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.io.File

/** A first run with the remote flag location_onboarding on shows the onboarding; Allow turns geo location on, and the device's position is home. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class OnboardingTest {
    @After
    fun tearDown() {
        System.clearProperty("remoteconfig.values")
        AppStart.reset()
    }

    @Test
    fun theRemoteFlagShowsTheOnboardingAndAllowFindsHomeByGeoLocation() {
        // the remote config's console publishes the flag
        val values = File.createTempFile("remote", ".json").apply { writeText("""{"location_onboarding": true}""") }
        System.setProperty("remoteconfig.values", values.path)
        // a phone's location hardware
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        // and its position (the fused service reads the passive provider's last fix)
        val system = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(system).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, Location(LocationManager.PASSIVE_PROVIDER).apply { latitude = 48.86; longitude = 2.35 })
        val activity = AppStart.launchMain().setup().get()
        runMainLooperUntil("onboarding") { activity.findViewById<android.view.View>(R.id.onboarding_allow) != null }
        assertFalse(YoModel.locationManager.isGeoLocationEnabled())

        activity.findViewById<android.view.View>(R.id.onboarding_allow).performClick()
        val request = checkNotNull(shadowOf(activity).lastRequestedPermission)
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(YoModel.locationManager.isGeoLocationEnabled())
        val main = AppStart.untilReady(activity)
        // the position looked up on the location server is home, shown on the main screen
        val location = main.win.getModel().getLocation()
        runMainLooperUntil("home found") { AppStart.host.run(0.2); location.getInfo()?.name == "48.86, 2.35" }
        assertEquals(YoModel.locationManager.lastGeoLocationId, location.resolvedId)
        assertTrue(location.isGeoLocation())
    }
}
