package yo.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import app.main.MainFragment
import b8.OnboardingController
import location.LocationPermissions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import platform.Platform
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import time.TimeUtils
import yo.host.HostApp
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

/** The start: the manifest's Application, the host's load, the launcher activity and its main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class MainActivityTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun applicationInitialisesHostWhoseLoadFinishes() {
        val host = HostApp.getInstance()
        assertNull(host.getStartupError())
        var loaded = false
        host.startLoading { loaded = true }
        runMainLooperUntil("host load") { loaded }
        assertTrue(host.isLoaded())
    }

    /** As the start command does: the main screen, its HUD over the default location's landscape on the GL stage. */
    @Test
    fun launchShowsMainFragmentWithTheHudOverTheLandscape() {
        val activity = AppStart.launchMain().setup().get()
        val main = AppStart.untilReady(activity)
        assertTrue(main.isAdded && main.isResumed)
        // the options the host's load read count as loaded (the ongoing notification asks)
        assertTrue(YoModel.options.isLoaded)
        assertNotNull(activity.findViewById(yo.app.R.id.main))
        AppStart.host.run(1.0)
        val stage = AppStart.host.stageTrees()
        for (part in listOf("AppPhoneScreen", "HeaderBar", "TimeBar", "PhoneInspectorView", "ForecastPanel", "VillageLandscape")) {
            assertTrue("$part is not on the stage:\n$stage", stage.contains(part))
        }
        // the scene shows the weather of the location: the moment's weather is the location's
        val weather = main.win.getModel().getMomentModel().weather
        runMainLooperUntil("weather of the moment") { AppStart.host.run(0.2); weather.have }
    }

    /** A tablet's main screen is the two-column tablet screen, its HUD over the landscape; its inspector lists the weather details. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun tabletShowsTheTabletScreenWithItsHud() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        AppStart.host.run(1.0)
        val stage = AppStart.host.stageTrees()
        for (part in listOf("TabletScreenController", "HeaderBar", "ForecastPanel", "TimeBar", "TemperatureIndicator", "ClassicInspectorView", "VillageLandscape")) {
            assertTrue("$part is not on the stage:\n$stage", stage.contains(part))
        }
        val inspector = main.win.glView.getHudView().getInspectorFolderController().getInspector()
        for (name in listOf("[pressure]", "[visibility]", "[sunrise]", "[sunset]", "[updateTime]")) {
            val item = inspector.getChildByNameOrNull(name, true)
            assertTrue("$name is not shown in the inspector:\n$stage", item != null && generateSequence(item) { it.parent }.takeWhile { it !== inspector }.all { it.isVisible() })
        }
    }

    /** A start that reaches the ready main screen counts one launch more than those stored. */
    @Test
    fun readyStartCountsOneLaunchMore() {
        GeneralSettings.setLaunchCount(4L)
        AppStart.untilReady(AppStart.launchMain().setup().get())
        assertEquals(5L, GeneralSettings.getLaunchCount())
    }

    /** A native library that failed to load: the main screen shows its error dialog, resumes and closes without its window. */
    @Test
    fun libraryLoadFailureShowsTheErrorDialog() {
        Platform.isLibraryLoadFailed = true
        try {
            val activity = AppStart.launchMain().setup().get()
            runMainLooperUntil("main screen resumed") { AppStart.host.run(0.2); activity.fragment?.isResumed == true }
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            AppStart.closeAll()
        } finally {
            Platform.isLibraryLoadFailed = false
        }
    }

    @Test
    fun relaunchesItselfWhenNotTaskRoot() {
        val data = Uri.parse("https://yo.local/landscape/1")
        val controller = AppStart.launchMain(Intent(Intent.ACTION_VIEW, data))
        shadowOf(controller.get()).setIsTaskRoot(false)
        val activity = controller.setup().get()
        assertTrue(activity.isFinishing)
        assertNull(activity.fragment)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // in a task of its own, so the new screen is the task's root
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(data, next.data)
    }

    /** The first run (remote flag on) asks for the location, then opens the main screen. */
    @Test
    fun firstRunAsksForLocationThenOpensTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        YoModel.remoteConfig.setValues(mapOf("location_onboarding" to "true"))
        try {
            val activity = AppStart.launchMain().setup().get()
            val onboarding = activity.fragment
            assertTrue("$onboarding", onboarding is OnboardingController.OnboardingFragment)
            assertTrue(GeneralSettings.isLocationOnboardingSeen())
            val layout = onboarding!!.requireView() as ViewGroup
            (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<Button>().first { it.text == "Allow" }.performClick()
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
            shadowOf(Looper.getMainLooper()).idle()
            AppStart.untilReady(activity)
            assertTrue(LocationPermissions.isGranted())
        } finally {
            YoModel.remoteConfig.setValues(mapOf("location_onboarding" to "false"))
        }
    }

    /** A widget's "open" with a location and a day shows that location on that day. */
    @Test
    fun openIntentShowsItsLocationOnItsDay() {
        MainScreenHudTest.addParis()
        val date = TimeUtils.formatDate(System.currentTimeMillis() + 86_400_000L)
        val intent = Intent("open").putExtra("locationId", "gn:2988507").putExtra("date", date)
        val main = AppStart.untilReady(AppStart.launchMain(intent).setup().get())
        runMainLooperUntil("Paris shown") { AppStart.host.run(0.2); main.win.getModel().getLocation().id == "gn:2988507" }
        AppStart.host.run(1.0)
        val moment = main.win.getModel().getMomentModel().moment
        assertEquals(TimeUtils.parseDate(date), moment.getDayStartMs())
        // named as the location server names it (the start loads the user's location infos again), "Paris" until then
        val location = main.win.getModel().getLocation()
        // (the name may change between two looks, so a look that saw it counts)
        var shown = false
        runMainLooperUntil("Paris on the stage") { AppStart.host.run(0.2); shown = shown || AppStart.host.stageTrees().contains("text=\"${location.getInfo()!!.name}\""); shown }
    }

    /** The full edition started beside the free one: the main screen asks to uninstall the free one (app.dialogs.UninstallDialogs). */
    @Test
    fun bothEditionsInstalledAsksToUninstallTheFreeOne() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "yo.app.free" })
        val activity = AppStart.launchMain().setup().get()
        runMainLooperUntil("edition dialog") { AppStart.host.run(0.1); org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Uninstall \"YoWindow Free\"", shadowOf(dialog).title)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val uninstall = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:yo.app.free", uninstall.dataString)
        assertTrue(activity.isFinishing)
    }
}
