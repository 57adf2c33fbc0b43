package testing

import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import app.main.MainFragment
import com.squareup.picasso.Picasso
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import rs.lib.mp.file.FileTaskRunner
import server.LocalServer
import start.ProgramStart
import yo.activity.MainActivity
import yo.alarm.lib.AlarmStateManager
import alarms.AlarmDatabase
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.weather.WeatherManager

/**
 * The app's start for tests run on its own Application (yo.host.YoWindowApplication): launches
 * MainActivity as the launcher does, with the servers' replacement and ProgramStart as GL host.
 * Call [reset] after each such test: Robolectric keeps statics in its sandbox and HostApp.init
 * runs again for the next test's Application.
 */
object AppStart {
    /** The servers' replacement of the launched app (stopped by a test to see the app offline). */
    var server: LocalServer? = null
        private set
    val host = ProgramStart()
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    fun launchMain(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> {
        installServer()
        return Robolectric.buildActivity(MainActivity::class.java, intent).also { launched.add(it) }
    }

    /** Points the app at the servers' replacement (a screen started on its own, without the main screen). */
    fun installServer() {
        if (server == null) server = LocalServer().start().also { it.install() }
    }

    /** Runs the GL host and the main looper until the main screen is ready. */
    fun untilReady(activity: MainActivity): MainFragment {
        runMainLooperUntil("main screen ready") { host.run(0.2); (activity.fragment as? MainFragment)?.isAppReady() == true }
        return activity.fragment as MainFragment
    }

    /** Destroys the launched main screens, as leaving the app does. */
    fun closeAll() {
        launched.forEach { it.close() }
        launched.clear()
        host.run(0.1)
    }

    fun reset() {
        host.realTimeFrames = false
        closeAll()
        // a wallpaper engine (and its GL thread) ends with its test
        host.wallpaperEngines.clear()
        // a location info the host is downloading (its digest changed) comes in before the server goes
        runMainLooperUntil("location infos downloaded") { LocationInfoCollection.getMap().keys.none { YoModel.locationManager.infoDownloader.isPending(it) } }
        // a files purge the host started finishes with its test: the file task runner is one for the process
        val fileTask = FileTaskRunner::class.java.getDeclaredField("current").apply { isAccessible = true }
        runMainLooperUntil("files purge finished") { fileTask.get(FileTaskRunner.instance) == null }
        // FileProvider keeps the roots (this test's app folders) of the first uri it made, one map for the process: the next test's app has folders of its own
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // the host's listeners of finished weather loads go with it (the next host's start adds its own)
        WeatherManager.onWeatherTaskFinish.clear()
        server?.stop()
        server = null
        // fired alarms go to this test's host (its alarm controller), not to a later test's
        AlarmStateManager.firedCallback = null
        // the host put its own options (file, listeners, pending changes) in YoModel: unit tests use plain ones
        YoModel.options = Options()
        // the locations (their infos, database, home and selection) are the next test's host's to load
        YoModel.locationManager.fixedHomeId = null
        // geo location stays off for a new user (an onboarding's Allow turns it on)
        YoModel.locationManager.setGeoLocationEnabled(false)
        YoModel.locationManager.lastGeoLocationId = null
        YoModel.locationManager.selectLocation(LocationManager.HOME_ID)
        MpOptionsDatabaseAccess.close()
        // so is the alarm clock's database (its alarms are the next test's to add)
        AlarmDatabase::class.java.getDeclaredField("helper").apply { isAccessible = true }.run { (get(null) as? SQLiteOpenHelper)?.close(); set(null, null) }
        LocationInfoCollection.clear()
        // the next Application's HostApp.init sets Picasso's singleton again, which may be set once
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }
}
