package yo.activity

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ListView
import app.main.MainFragment
import app.tablet.AppPhoneScreen
import config.AppConfig
import date.Locales
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.Point2
import rs.lib.mp.task.NewTaskEvent
import scene.CachedLayoutObject
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import time.TimeUtils
import yo.host.YoWindowApplication
import yo.host.ui.options.LocationWeatherSettingsActivity
import yo.host.ui.options.SettingsActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherUtil
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.map.StationsMapActivity
import zh.StationsMapFragment

/** The main screen's HUD as the user's finger and the Back key reach it on the GL surface. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class MainScreenHudTest {
    @After
    fun tearDown() = AppStart.reset()

    /** The main screen of a new user, once the first-run tutorial has shown (the HUD is hidden until then). */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainFragment {
        val main = AppStart.untilReady(AppStart.launchMain(intent).setup().get())
        runMainLooperUntil("tutorial") { AppStart.host.run(0.5); GeneralOptions.isTutorialComplete() && main.screen.hud().isAvailable() }
        AppStart.host.run(1.0)
        return main
    }

    private val MainFragment.screen get() = win.uiController.stageController as AppPhoneScreen

    /** A finger on the GL surface: down at the first stage point, through the others, up at the last. */
    private fun MainFragment.touch(vararg points: Point2) {
        val surface = win.getRoot().getSurface()
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int) {
            val p = points[minOf(i, points.lastIndex)]
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 30L * i, action, p.x, p.y, 0))
            AppStart.host.run(0.03)
        }
        send(MotionEvent.ACTION_DOWN, 0)
        for (i in 1 until points.size) send(MotionEvent.ACTION_MOVE, i)
        send(MotionEvent.ACTION_UP, points.size)
        AppStart.host.run(1.0)
    }

    /** Pulls the landscape down below the HUD, as the user asks for fresh weather. */
    private fun MainFragment.pullDown() {
        val inspector = screen.landscapeController().getInspector()
        val x = inspector.width / 2
        val top = maxOf(inspector.at(0.5f, 1f).y, screen.hud().height) + 10
        val bottom = minOf(top + 200, screen.height - 5)
        touch(*(0..10).map { Point2(x, top + (bottom - top) * it / 10) }.toTypedArray())
    }

    private fun CachedLayoutObject.at(fx: Float, fy: Float) = localToGlobal(Point2(width * fx, height * fy))

    /** A new user's HUD shows after the first-run tutorial, which is saved; in portrait the header's menu button opens the overflow menu. */
    @Test
    fun newUserGetsTheHudAfterTheTutorialAndTheHeaderMenuButtonOpensTheMenu() {
        val first = AppStart.untilReady(AppStart.launchMain().setup().get())
        AppStart.host.run(1.0)
        assertFalse(first.screen.hud().isAvailable())
        val main = launch()
        val button = main.screen.header().children.filterIsInstance<scene.Button2>().single()
        main.touch(button.at(0.5f, 0.5f))
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue("no menu:\n" + AppStart.host.stageTrees(), popup?.isShowing == true)
    }

    /** The HUD's menu button (landscape orientation) opens the overflow menu; its Settings item the settings screen. */
    @Test
    @Config(qualifiers = "land")
    fun menuButtonOpensOverflowMenuWhoseSettingsItemOpensSettings() {
        val main = launch()
        val button = main.screen.actionsContainer().children.filterIsInstance<scene.Button2>().last()
        main.touch(button.at(0.5f, 0.5f))
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertNotNull("no menu:\n" + AppStart.host.stageTrees(), popup)
        assertTrue(popup.isShowing)
        val list = popup.contentView.findViewById<ListView>(yo.app.R.id.overflow_menu_list)
        val items = main.overflowMenuController.viewModel.menuItems().map { it.id }
        list.performItemClick(null, items.indexOf("settings"), 0)
        assertFalse(popup.isShowing)
        val started = shadowOf(main.requireActivity()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component?.className)
    }

    /**
     * The menu's Wallpaper on a device with no live-wallpaper chooser shows its error and leaves the
     * landscape playing; with only the older chooser, its cancelled result closes what it opened.
     */
    @Test
    fun wallpaperWithoutTheChooserLeavesTheMainScreenUnpaused() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val controller = AppStart.launchMain().setup()
        val activity = controller.get()
        val main = AppStart.untilReady(activity)
        MainMenu.click(main, "wallpaper")
        val dialog = MainMenu.dialogs().last() as android.app.AlertDialog
        assertEquals("Live wallpaper error", shadowOf(dialog).message)
        dialog.dismiss()
        AppStart.host.run(0.5)
        assertEquals(0, main.win.getNativeWindowCounter())
        assertFalse(main.win.glView.getContent().getPauseCounter().isPaused())
        // only the older chooser: after its cancelled result, the program's next leave pauses the main screen
        val chooser = Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")
        val info = android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "android"; name = "Chooser" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(chooser, info)
        MainMenu.click(main, "wallpaper")
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(chooser.action, started.action)
        controller.pause().stop().restart()
        shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_CANCELED, null)
        controller.resume()
        AppStart.host.run(0.5)
        assertEquals(0, main.win.getNativeWindowCounter())
        controller.pause()
        assertTrue(main.win.isAppPaused())
    }

    /**
     * A tap on the time bar ahead of now moves the shown moment there, off "now", with that
     * hour's forecast weather; a drag lands where the finger stops; Live returns to now.
     */
    @Test
    fun timeBarMovesTheMomentAndItsWeatherAndLiveReturnsToNow() {
        val main = launch()
        val bar = main.screen.timeBarController().getView()
        val momentModel = main.win.getModel().getMomentModel()
        val moment = momentModel.moment
        val weather = main.win.getModel().getLocation().weather
        runMainLooperUntil("forecast") { AppStart.host.run(0.2); weather.forecast.record != null && weather.current.record != null }
        assertTrue(moment.isLive())
        // ahead of now within today, which the bar spans (a time at or before now would switch back to live)
        val now = TimeUtils.localNow(moment.timeZone)
        val nowX = bar.timeToX(now)
        val endX = bar.timeToX(TimeUtils.startOfDay(now) + 86_340_000L)
        val x = nowX + (endX - nowX) * 0.6f
        val expected = bar.xToTime(x)
        main.touch(bar.localToGlobal(Point2(x, bar.height * 0.5f)))
        assertFalse(moment.isLive())
        assertEquals(expected.toDouble(), moment.getLocalTimeMs().toDouble(), 60000.0)
        assertTrue(moment.getLocalTimeMs() > TimeUtils.localNow(moment.timeZone))
        // the forecast's hour holding the moment, not the current weather (after 23:00 the forecast's first hour
        // is tomorrow's, and the current weather stands in)
        val interval = JsonUtils.getArray(weather.forecast.record!!.json, "intervals")!!.map { it as JsonObject }
            .lastOrNull { TimeUtils.parseGmt(JsonUtils.getString(it, "time")) <= moment.getGmt() }
        val temperature = interval?.let { JsonUtils.getFloat(it, "temperature", Float.NaN) }
            ?: yo.lib.mp.model.weather.MomentWeather().also { it.readJson(weather.current.record!!.json) }.temperature.getValue()
        assertEquals(temperature, momentModel.weather.temperature.getValue(), 0.01f)

        // a drag ends where the finger stops (the time there before the drag: near midnight the moment may pass
        // into tomorrow, whose day the bar then shows); it starts far enough off to pass the touch slop, which
        // near midnight today's short span would not, so the finger would tap
        main.win.getThread().post { moment.setLive() }
        AppStart.host.run(0.5)
        val to = nowX + (endX - nowX) * 0.8f
        val from = to - maxOf((endX - nowX) * 0.7f, 3 * device.DeviceProfile.getTouchSlop())
        val stop = bar.xToTime(to)
        main.touch(*(0..8).map { bar.localToGlobal(Point2(from + (to - from) * it / 8, bar.height * 0.5f)) }.toTypedArray())
        assertEquals(stop.toDouble(), moment.getLocalTimeMs().toDouble(), 20 * 60000.0)

        val live = main.screen.getLiveButtonController().getButton()
        // Live slides in from the left edge
        runMainLooperUntil("Live shown") { AppStart.host.run(0.1); live.stage != null && live.isVisible && live.width > 0 && live.x >= 0 }
        main.touch(live.at(0.5f, 0.5f))
        assertTrue("Live at ${live.at(0.5f, 0.5f)} not tapped:\n" + AppStart.host.stageTrees(), moment.isLive())
    }

    /** A tap on the inspector unfolds the weather details, the pressure among them. */
    @Test
    fun tapOnInspectorShowsTheWeatherDetails() {
        val main = launch()
        val inspector = main.screen.landscapeController().getInspector()
        runMainLooperUntil("weather") { AppStart.host.run(0.2); main.win.getModel().getMomentModel().weather.have }
        assertFalse(inspector.isExpanded())
        main.touch(inspector.at(0.5f, 0.3f))
        assertTrue(inspector.isExpanded())
        val pressure = "Pressure " + WeatherUtil.formatPressureValue(main.win.getModel().getMomentModel().weather)
        val stage = AppStart.host.stageTrees()
        assertTrue("$pressure not shown:\n$stage", stage.contains("text=\"$pressure\""))
        // the place's sunrise and sunset, in its local time (Oxford's all the year: 03:40 to 08:10 and 15:50 to 20:30 UTC)
        val day = main.win.getModel().getMomentModel().day.getSunRiseSetTime()
        val offset = main.win.getModel().getMomentModel().moment.timeZoneOffsetMs
        assertEquals(5.9, Math.floorMod(day.getSunriseTime() - offset, 86_400_000L) / 3_600_000.0, 2.4)
        assertEquals(18.1, Math.floorMod(day.getSunsetTime() - offset, 86_400_000L) / 3_600_000.0, 2.5)
        for (time in listOf(day.getSunriseTime(), day.getSunsetTime())) {
            val text = Locales.getCurrent().format(time, false, true)
            assertTrue("$text not shown:\n$stage", stage.contains("text=\"$text\""))
        }
    }

    /** Pulling the landscape down reloads the weather as asked by the user. */
    @Test
    fun pullingTheLandscapeDownReloadsTheWeather() {
        val main = launch()
        val weather = main.win.getModel().getLocation().weather
        runMainLooperUntil("weather") { AppStart.host.run(0.2); !main.screen.view.isBusy() && weather.current.record != null }
        val tasks = java.util.Collections.synchronizedList(mutableListOf<WeatherLoadTask>())
        weather.current.onNewTask.add { e -> tasks.add((e as NewTaskEvent).task as WeatherLoadTask) }
        main.pullDown()
        runMainLooperUntil("reload") { AppStart.host.run(0.2); tasks.any { it.isFinished() } }
        val task = tasks.single()
        assertTrue(task.request.manual)
        assertTrue(task.isSuccess)
    }

    /**
     * With the server down, the user's reload (pulling the landscape down) fails: the status panel
     * tells the error, the place's station (a PWS, as the location server gives it) being out of order; its
     * Change opens the place's weather settings, whose map shows the stations around the place; the one
     * tapped becomes the place's station.
     */
    @Test
    fun failedReloadShowsTheStatusPanelWhoseChangeOpensTheWeatherSettings() {
        val place = "gn:2988507"
        val main = launch(Intent("open").putExtra("locationId", place))
        val location = main.win.getModel().getLocation()
        val weather = location.weather
        runMainLooperUntil("the place's weather") { AppStart.host.run(0.2); location.id == place && !main.screen.view.isBusy() && weather.current.record?.isWeatherLoaded == true }
        val station = LocationInfoCollection.get(place).serverInfo.getStationInfo()!!
        assertTrue(station.isPws())
        val panel = main.screen.statusController().getPanel()
        AppStart.server!!.stop()
        main.pullDown()
        runMainLooperUntil("failed load") { AppStart.host.run(0.2); panel.getLastError() != null && panel.alpha == 1f }
        val stage = AppStart.host.stageTrees()
        val message = AppConfig.translate(panel.getLastError()!!.getErrorMessage() ?: "Update error")
        assertTrue("$message not shown:\n$stage", stage.contains("text=\"$message\"") && stage.contains(station.getName()!!))
        // the panel holds its reload icon on the screen
        val reload = (panel.getContent() as rs.lib.mp.pixi.DisplayContainer).children.filterIsInstance<rs.lib.mp.pixi.DisplayContainer>()
            .flatMap { it.children }.filterIsInstance<scene.Button2>().single { it.icon != null }
        runMainLooperUntil("reload icon on the screen") { AppStart.host.run(0.2); reload.isVisible && reload.at(1f, 1f).x <= main.screen.width }
        val change = panel.getContent()!!.children.filterIsInstance<scene.Button2>().single { it.labelValue == station.getName() }
        // the user reads the panel first: its timer has run out when Change is tapped
        AppStart.host.realTimeFrames = true
        AppStart.host.run(1.5)
        main.touch(change.at(0.5f, 0.5f))
        runMainLooperUntil("weather settings") { AppStart.host.run(0.1); shadowOf(main.requireActivity()).peekNextStartedActivity() != null }
        val started = shadowOf(main.requireActivity()).nextStartedActivity
        assertEquals(LocationWeatherSettingsActivity::class.java.name, started.component?.className)
        // the settings are the place's
        val settings = Robolectric.buildActivity(LocationWeatherSettingsActivity::class.java, started).setup().get()
        runMainLooperUntil("settings ready") { settings.isReady }
        assertEquals(LocationInfoCollection.get(place).name, settings.title.toString())
        // the current weather's Weather station row shows the stations around the place on the map; the one tapped is the place's
        settings.findViewById<ListView>(yo.app.R.id.list).performItemClick(null, 0, 0)
        val current = shadowOf(settings).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, current.intent).setup().get()
        val providerRows = picker.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        providerRows.performItemClick(null, providerRows.count - 1, 0)
        val opened = shadowOf(picker).nextStartedActivityForResult
        val stations = Robolectric.buildActivity(StationsMapActivity::class.java, opened.intent).setup().get()
        runMainLooperUntil("stations map") { stations.getSettingsFragment()?.isAdded == true }
        val map = (stations.getSettingsFragment() as StationsMapFragment).map.map
        val around = LocationInfoCollection.get(place).serverInfo.stations
        assertEquals(9, around.size)
        assertTrue(map.markers.map { it.title }.containsAll(around.map { it.getName() }))
        val airfield = around.first { !it.isPws() }
        map.tapMarker(map.markers.single { it.title == airfield.getName() })
        assertEquals(airfield.getId(), LocationInfoCollection.get(place).stationInfo?.getId())
        assertTrue(stations.isFinishing)
        shadowOf(picker).receiveResult(opened.intent, shadowOf(stations).resultCode, shadowOf(stations).resultIntent)
        assertTrue(picker.isFinishing)
        shadowOf(settings).receiveResult(current.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("${airfield.getName()} (${airfield.getSimpleId()})", (settings.findViewById<ListView>(yo.app.R.id.list).adapter.getItem(0) as rows.ListRow).subtitle)
        // the picker checks the station in use; Yr.no picked there is the place's source again, in place of the station
        settings.findViewById<ListView>(yo.app.R.id.list).performItemClick(null, 0, 0)
        val again = shadowOf(settings).nextStartedActivityForResult
        val yrPicker = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, again.intent).setup().get()
        val sources = yrPicker.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertEquals(sources.count - 1, sources.checkedItemPosition)
        val yr = 1 + CurrentWeatherSettingsActivity.PROVIDERS.indexOf("yr")
        sources.performItemClick(null, yr, 0)
        assertEquals(null, LocationInfoCollection.get(place).stationInfo)
        val request = YoModel.locationManager.createWeatherRequest(place, WeatherManager.CURRENT)
        assertEquals("yr" to null, request.providerId to request.stationId)
        shadowOf(settings).receiveResult(again.intent, shadowOf(yrPicker).resultCode, shadowOf(yrPicker).resultIntent)
        assertEquals(WeatherManager.getProviderName("yr"), (settings.findViewById<ListView>(yo.app.R.id.list).adapter.getItem(0) as rows.ListRow).subtitle)
    }

    /** The station picked for the place (as the stations map picks it) gives its current weather, which names it, and the details show it. */
    @Test
    fun pickedStationGivesTheCurrentWeather() {
        // the weather an earlier test loaded (the cache's memory outlives it): Oxford's info comes with the weather
        WeatherManager.getCache().clearMemory()
        val main = launch()
        runMainLooperUntil("the stations around Oxford") { AppStart.host.run(0.2); LocationInfoCollection.get("gn:2640729").serverInfo.stations.isNotEmpty() }
        val info = LocationInfoCollection.get("gn:2640729")
        val airfield = info.serverInfo.stations.first { !it.isPws() && it.getId() != info.serverInfo.getStationInfo()!!.getId() }
        info.stationInfo = airfield
        YoModel.locationManager.invalidate()
        YoModel.locationManager.apply()
        val weather = main.win.getModel().getLocation().weather
        runMainLooperUntil("the station's weather") { AppStart.host.run(0.2); weather.current.record?.json?.get("station")?.toString()?.contains("\"${airfield.getId()}\"") == true }
        runMainLooperUntil("the station in the details") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("${airfield.getSimpleId()} - ${airfield.getName()}") }
    }

    /** With the server down, a tap on the status panel's failed load loads the weather again (on the location's thread). */
    @Test
    fun tapOnTheFailedLoadPanelLoadsTheWeatherAgain() {
        val main = launch()
        val weather = main.win.getModel().getLocation().weather
        runMainLooperUntil("weather") { AppStart.host.run(0.2); !main.screen.view.isBusy() && weather.current.record != null }
        val panel = main.screen.statusController().getPanel()
        AppStart.server!!.stop()
        main.pullDown()
        runMainLooperUntil("failed load") { AppStart.host.run(0.2); panel.getLastError() != null && panel.alpha == 1f }
        val tasks = java.util.Collections.synchronizedList(mutableListOf<WeatherLoadTask>())
        weather.current.onNewTask.add { e -> tasks.add((e as NewTaskEvent).task as WeatherLoadTask) }
        main.touch(panel.at(0.5f, 0.5f))
        runMainLooperUntil("reload") { AppStart.host.run(0.2); tasks.any { it.isFinished() } }
        assertTrue(tasks.single().request.manual)
        // its reload icon loads it again too
        val reload = (panel.getContent() as rs.lib.mp.pixi.DisplayContainer).children.filterIsInstance<rs.lib.mp.pixi.DisplayContainer>()
            .flatMap { it.children }.filterIsInstance<scene.Button2>().single { it.icon != null }
        runMainLooperUntil("reload icon") { AppStart.host.run(0.2); reload.isVisible }
        main.touch(reload.at(0.5f, 0.5f))
        runMainLooperUntil("reload again") { AppStart.host.run(0.2); tasks.size == 2 && tasks[1].isFinished() }
    }

    /** Back returns from a location picked in the search to home, then leaves the app. */
    @Test
    fun backWalksTheViewedLocationsThenExits() {
        val main = launch()
        val activity = main.requireActivity()
        main.touch(main.screen.header().at(0.5f, 0.7f))
        val search = main.childFragmentManager.findFragmentById(yo.app.R.id.location_search_fragment)
        assertNotNull("no search:\n" + AppStart.host.stageTrees(), search)
        runMainLooperUntil("search shown") { AppStart.host.run(0.1); search!!.view != null }
        search!!.requireView().findViewById<android.widget.EditText>(yo.app.R.id.editor).setText("Paris")
        val list = search.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(yo.app.R.id.suggestion_list)
        fun paris() = (0 until list.childCount).map { list.getChildAt(it) }.singleOrNull { it.findViewById<android.widget.TextView>(yo.app.R.id.info).text.toString() == "Paris North" }
        runMainLooperUntil("Paris found") { AppStart.host.run(0.1); paris() != null }
        paris()!!.performClick()
        val location = main.win.getModel().getLocation()
        runMainLooperUntil("Paris shown") { AppStart.host.run(0.2); location.getInfo()?.name == "Paris" }
        activity.onBackPressed()
        runMainLooperUntil("home shown") { AppStart.host.run(0.2); location.id == "#home" }
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        AppStart.host.run(0.5)
        assertTrue(activity.isFinishing)
    }

    /** Back after the shown location became the root (a launch with its id) goes to the location viewed before it. */
    @Test
    fun backAfterTheShownLocationBecameTheRootGoesToTheOneBefore() {
        addParis()
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        val back = main.backStackController
        back.onLocationSelected(LocationManager.DEFAULT_HOME_ID, false)
        back.onLocationSelected("gn:2988507", false)
        back.setLocation("gn:2988507")
        assertTrue(back.onBackPressed())
        assertEquals(LocationManager.DEFAULT_HOME_ID, YoModel.locationManager.selectedId)
    }

    companion object {
        /** Paris among the user's locations (Oxford, the default home, is the other). */
        fun addParis() = LocationInfoCollection.put(LocationInfo(null).also { it.readJson(JsonUtils.toJsonObject(JsonUtils.parse(PARIS))) })

        private const val PARIS = """{"landscape":"com.yowindow.village","server":{"id":"gn:2988507","name":"Paris",
            "path":"3017382/3012874/2988507","latitude":"48.85","longitude":"2.35","e_time_zone":"01:00"}}"""
    }
}
