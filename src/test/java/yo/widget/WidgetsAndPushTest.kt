/*
 * Exercises the widget providers, their update and notification services, and the push message
 * service through Robolectric shadows. Widgets are placed with addWidget, which creates one in the
 * AppWidgetManager shadow with its declared initial layout and hands the provider the launcher's
 * update broadcast. texts then flattens the drawn view, so waits can look for the place name or a
 * temperature. Tests that need weather start a LocalServer, which tearDown stops before
 * AppStart.reset. Push tests start the messaging service with a hand-built intent and read what
 * the NotificationManager shadow holds.
 */
package yo.widget

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NotificationCompat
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser
import server.LocalServer
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import rs.lib.mp.event.add
import yo.host.HostApp
import yo.host.YoWindowApplication
import time.TimeUtils
import units.UnitSystemManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.lib.mp.model.weather.WeatherManager
import java.util.Locale

/** Widgets' remote views and push messages' notifications, through the program's own providers and services. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class WidgetsAndPushTest {
    /**
     * Read from Robolectric on each use, so it is always the running test's application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Stays null in tests that need no weather server; tearDown stops only a server that was
     * started.
     */
    private var server: LocalServer? = null

    @After
    fun tearDown() {
        server?.stop()
        AppStart.reset()
    }

    /**
     * Depth-first walk that returns each TextView's text; null and non-text views add nothing.
     */
    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Finds the layout a launcher shows first. The provider's receiver meta-data names its
     * appwidget-provider XML, and initialLayout is read from that file's root element, giving 0
     * when the attribute is absent.
     */
    private fun initialLayout(provider: ComponentName): Int {
        val info = app.packageManager.getReceiverInfo(provider, PackageManager.GET_META_DATA)
        val xml = app.resources.getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        // Steps over the document start and any prolog to the root tag, whose attributes are read
        // next.
        while (xml.next() != XmlPullParser.START_TAG) continue
        return xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
    }

    /** A widget of [c]'s kind on the home screen, with the update broadcast the launcher sends. */
    private fun addWidget(c: Class<out AppWidgetProvider>): Int {
        // Starting from the declared initial layout matches what the home screen holds before the
        // provider's first draw.
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(c, initialLayout(ComponentName(app, c)))
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, c))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        // The broadcast goes straight to a fresh provider instance, made with its no-argument
        // constructor, rather than through the system.
        c.getDeclaredConstructor().newInstance().onReceive(app, intent)
        return id
    }

    @Test
    fun eachWidgetProvidersUpdateShowsTheLocation() {
        server = LocalServer().start().also { it.install() }
        val manager = AppWidgetManager.getInstance(app)
        val providers = listOf(
            yo.widget.small.MiniWidgetProvider::class.java,
            yo.widget.small.NanoWidgetProvider::class.java,
            yo.widget.forecast.ForecastWidgetProvider::class.java,
            yo.widget.inspector.InspectorWidgetProvider::class.java,
            yo.widget.clock.ClockWidgetProvider::class.java,
            yo.widget.clock.ClockSmallWidgetProvider::class.java,
        )
        // All six kinds are placed in one application and each is awaited in turn.
        for (c in providers) {
            val id = addWidget(c)
            // Nano (kind 2) is icon and temperature only: it shows the loaded temperature instead of the place
            val nano = c == yo.widget.small.NanoWidgetProvider::class.java
            // The label, with the texts drawn so far, is built once, when the wait starts.
            runMainLooperUntil("${c.simpleName} shows ${if (nano) "a temperature" else "Oxford"}: ${texts(shadowOf(manager).getViewFor(id))}") {
                val shown = texts(shadowOf(manager).getViewFor(id))
                // For Nano, any text that holds a digit counts, as in "12°".
                if (nano) shown.any { t -> t.any { it.isDigit() } } else shown.any { it.contains("Oxford") }
            }
        }
    }

    @Test
    fun refreshButtonReloadsTheWidgetsWeather() {
        server = LocalServer().start().also { it.install() }
        val manager = AppWidgetManager.getInstance(app)
        val id = addWidget(yo.widget.forecast.ForecastWidgetProvider::class.java)
        runMainLooperUntil("the forecast widget shows Oxford") { texts(shadowOf(manager).getViewFor(id)).any { it.contains("Oxford") } }
        // The widget's own controller names the location it draws, so the request below targets
        // that widget's weather.
        val location = HostApp.getInstance().diagnostics.getController(id)!!.getLocationHolder().getMomentModel().location
        val request = YoModel.locationManager.createWeatherRequest(location.resolvedId!!, WeatherManager.CURRENT)
        // The cached record's download time is the marker. The record must exist, and the time
        // stays NaN until a download completes.
        fun downloaded() = WeatherManager.getCache().getRecord(request, true)!!.downloadTime
        runMainLooperUntil("the current weather loaded") { !TimeUtils.isNaN(downloaded()) }
        val before = downloaded()
        // the launcher sends the refresh button's broadcast; every provider hears it, the widget's own downloads anew
        shadowOf(manager).getViewFor(id).findViewById<View>(yo.app.R.id.btn_refresh).performClick()
        // The refresh is clicked on the shadow's drawn view, which carries the button's pending
        // intent. A strictly later time means a new download, not the cached reading.
        runMainLooperUntil("the widget's weather downloaded anew") { downloaded() > before }
    }

    /** A forecast widget's day cell selects its day; the clock widget's tap opens the app. */
    @Test
    fun widgetTapsReachTheirControllers() {
        server = LocalServer().start().also { it.install() }
        val manager = AppWidgetManager.getInstance(app)
        val forecast = addWidget(yo.widget.forecast.ForecastWidgetProvider::class.java)
        // Looked up on each call, so it reads the most recently drawn view.
        fun cells(): ViewGroup? = shadowOf(manager).getViewFor(forecast).findViewById(yo.app.R.id.forecast_cells)
        runMainLooperUntil("the forecast widget shows Oxford") { texts(shadowOf(manager).getViewFor(forecast)).any { it.contains("Oxford") } }
        // the forecast comes with the refresh
        shadowOf(manager).getViewFor(forecast).findViewById<View>(yo.app.R.id.btn_refresh).performClick()
        // At least two cells are needed, because the click goes to index 1.
        runMainLooperUntil("the forecast widget's days") { (cells()?.childCount ?: 0) > 1 }
        cells()!!.getChildAt(1).performClick()
        // The selection is kept per widget id; day 1 is the index of the cell that was clicked.
        runMainLooperUntil("the second day selected") { HostApp.getInstance().widgetSelectionController.getSelectedDay(forecast) == 1 }
        val clock = addWidget(yo.widget.clock.ClockWidgetProvider::class.java)
        runMainLooperUntil("the clock widget shows Oxford") { texts(shadowOf(manager).getViewFor(clock)).any { it.contains("Oxford") } }
        shadowOf(manager).getViewFor(clock).findViewById<View>(yo.app.R.id.root).performClick()
        var opened: Intent? = null
        // nextStartedActivity takes the intent off Robolectric's queue, so the first non-null one
        // is held in opened rather than fetched again.
        runMainLooperUntil("the app opened") { opened = opened ?: shadowOf(app as android.app.Application).nextStartedActivity; opened != null }
        assertEquals(yo.activity.MainActivity::class.java.name, opened!!.component?.className)
    }

    /** Under a US locale the forecast widget writes the temperature as the mini widget does (Fahrenheit). */
    @Test
    fun forecastWidgetWritesTheUsersUnits() {
        server = LocalServer().start().also { it.install() }
        val locale = Locale.getDefault()
        // The default locale is JVM-wide, so it is changed only inside try and restored in
        // finally.
        Locale.setDefault(Locale.US)
        try {
            val manager = AppWidgetManager.getInstance(app)
            val mini = addWidget(yo.widget.small.MiniWidgetProvider::class.java)
            val forecast = addWidget(yo.widget.forecast.ForecastWidgetProvider::class.java)
            // Matches an optional sign, digits and a degree sign, for example "+72°" out of
            // "+72°F".
            val degrees = Regex("[+-]?\\d+°")
            fun temperatures(id: Int) = texts(shadowOf(manager).getViewFor(id)).mapNotNull { degrees.find(it)?.value }
            runMainLooperUntil("both widgets show a temperature") { temperatures(mini).isNotEmpty() && temperatures(forecast).isNotEmpty() }
            // Only the first temperature each widget writes is compared.
            assertEquals(temperatures(mini).first(), temperatures(forecast).first())
        } finally {
            Locale.setDefault(locale)
        }
    }

    /** Switching the units draws all six placed widgets anew in the new units. */
    @Test
    fun widgetsFollowTheUnits() {
        server = LocalServer().start().also { it.install() }
        val manager = AppWidgetManager.getInstance(app)
        val ids = listOf(
            yo.widget.small.MiniWidgetProvider::class.java, yo.widget.small.NanoWidgetProvider::class.java,
            yo.widget.forecast.ForecastWidgetProvider::class.java, yo.widget.inspector.InspectorWidgetProvider::class.java,
            yo.widget.clock.ClockWidgetProvider::class.java, yo.widget.clock.ClockSmallWidgetProvider::class.java,
        ).map { addWidget(it) }
        val degrees = Regex("[+-]?\\d+°")
        // One entry per widget, in the order of ids: its first degree match, or null.
        fun temperatures() = ids.map { id -> texts(shadowOf(manager).getViewFor(id)).firstNotNullOfOrNull { degrees.find(it)?.value } }
        runMainLooperUntil("every widget shows a temperature: ${temperatures()}") { temperatures().all { it != null } }
        val before = temperatures()
        // The selected unit system is global, so its id is kept for finally to restore.
        val selected = UnitSystemManager.current().id()
        try {
            // Switches to the other system: US goes to metric, and anything else goes to US.
            UnitSystemManager.select(if (selected == "us") "metric" else "us")
            // zip pairs each widget's new reading with its old one by position, and every reading
            // must exist and differ.
            runMainLooperUntil("every widget in the new units: $before, ${temperatures()}") { temperatures().zip(before).all { (now, old) -> now != null && now != old } }
        } finally {
            UnitSystemManager.select(selected)
        }
    }

    /** A widget placed for the home follows the home: Make Home on another place's properties, the widget shows that place. */
    @Test
    fun homeWidgetFollowsMakeHome() {
        val place = "gn:2988507"
        // The main screen opens on the place given by the locationId extra; this test runs without
        // a LocalServer.
        AppStart.untilReady(AppStart.launchMain(Intent(Intent.ACTION_MAIN).putExtra("locationId", place)).setup().get())
        // The place's info must be in LocationInfoCollection before its title can be formatted
        // below.
        runMainLooperUntil("place loaded") { AppStart.host.run(0.2); LocationInfoCollection.getOrNull(place) != null }
        val manager = AppWidgetManager.getInstance(app)
        // The widget is added with no location of its own, and the test expects it to show the
        // home.
        val id = addWidget(yo.widget.small.MiniWidgetProvider::class.java)
        runMainLooperUntil("widget shows Oxford") { texts(shadowOf(manager).getViewFor(id)).any { it.contains("Oxford") } }
        // The properties screen opens for the place with home set to false, which is where Make
        // Home is pressed.
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java,
            Intent(app, LocationPropertiesActivity::class.java).putExtra("locationId", place).putExtra("home", false)).setup().get()
        properties.findViewById<Button>(yo.app.R.id.make_home_button).performClick()
        properties.onBackPressedDispatcher.onBackPressed()
        // The awaited text is the place's formatted title.
        val title = LocationInfoCollection.get(place).formatTitle()
        runMainLooperUntil("widget shows $title: ${texts(shadowOf(manager).getViewFor(id))}") {
            // Each poll steps the host as well as the main looper.
            AppStart.host.run(0.2); texts(shadowOf(manager).getViewFor(id)).any { it.contains(title) }
        }
    }

    /** The main screen's overflow menu row "Widgets": the picked widget is pinned, the launcher's answer toasted, the widget shows the place. */
    @Test
    fun widgetPinnedFromTheMenu() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        val manager = AppWidgetManager.getInstance(app)
        // Makes the manager shadow report that pinning is supported.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        MainMenu.click(main, "widget")
        runMainLooperUntil("the widget picker") { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.isShowing == true }
        val picker = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Taps the list's second row, at position 1.
        picker.listView.performItemClick(null, 1, 1)
        // the launcher places the widget and answers through the pin request's callback
        val id = addWidget(yo.widget.small.MiniWidgetProvider::class.java)
        // The test acts as the launcher: it adds the widget itself and sends the success broadcast
        // with that id. setPackage limits delivery to this app's receivers.
        app.sendBroadcast(Intent("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS").setPackage(app.packageName).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        runMainLooperUntil("pinned toast") { ShadowToast.getTextOfLatestToast() == "The widget has been added to Home Screen" }
        runMainLooperUntil("the pinned widget shows Oxford") { texts(shadowOf(manager).getViewFor(id)).any { it.contains("Oxford") } }
    }

    @Test
    fun updateServiceStartRedrawsTheWidgets() {
        server = LocalServer().start().also { it.install() }
        val manager = AppWidgetManager.getInstance(app)
        val id = addWidget(yo.widget.small.MiniWidgetProvider::class.java)
        runMainLooperUntil("widget drawn") { texts(shadowOf(manager).getViewFor(id)).any { it.contains("Oxford") } }
        // The widget is reset to the loading layout, so only the service's draw can bring Oxford
        // back.
        manager.updateAppWidget(id, android.widget.RemoteViews(app.packageName, yo.app.R.layout.widget_loading))
        // startCommand passes flags 0 and start id 1, as a first start would.
        Robolectric.buildService(WidgetUpdateService::class.java, Intent()).create().startCommand(0, 1)
        runMainLooperUntil("widget drawn anew: ${texts(shadowOf(manager).getViewFor(id))}") { texts(shadowOf(manager).getViewFor(id)).any { it.contains("Oxford") } }
    }

    @Test
    fun pushMessageBecomesItsNotification() {
        // The extras use the gcm.notification keys that a Firebase messaging intent carries for a
        // notification's title and body.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("gcm.notification.title", "Storm ahead")
            .putExtra("gcm.notification.body", "Take an umbrella")
        Robolectric.buildService(yo.host.service.YoFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The label lists the titles posted when the wait starts.
        runMainLooperUntil("notification posted: ${nm.allNotifications.map { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE) }}") {
            nm.allNotifications.any { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString() == "Storm ahead" }
        }
    }

    /** An update push, then a landscape push: the second one's tap opens the landscape, not the update. */
    @Test
    fun eachPushOpensItsOwnContent() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each push runs in its own service instance and waits until its notification is posted,
        // so the second is sent only after the first exists.
        fun push(title: String, key: String, value: String) {
            val intent = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.title", title).putExtra(key, value)
            Robolectric.buildService(yo.host.service.YoFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
            runMainLooperUntil("$title posted") { nm.allNotifications.any { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString() == title } }
        }
        push("Update", "versionCode", "999999")
        push("New landscape", "landscape", "station")
        // Sending the landscape notification's content intent starts its activity, which
        // Robolectric records.
        nm.allNotifications.first { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString() == "New landscape" }.contentIntent.send()
        val opened = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals("station", opened.getStringExtra("landscape"))
        // With no versionCode extra, the first push's extras did not reach the second
        // notification's intent.
        assertEquals(null, opened.getStringExtra("versionCode"))
    }

    @Test
    fun ongoingNotificationIsPostedWithTheTemperature() {
        server = LocalServer().start().also { it.install() }
        // Ongoing notifications are switched on before the service starts.
        options.NotificationOptions.setEnabled(true)
        val controller = Robolectric.buildService(yo.host.service.OngoingNotificationService::class.java, Intent()).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Gathers the title and text extras, plus every text in the custom content and big content
        // views, which apply inflates into a throwaway FrameLayout parent.
        fun shown(): List<String> = nm.allNotifications.flatMap { n ->
            listOfNotNull(n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString(), n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()) +
                listOfNotNull(n.contentView, n.bigContentView).flatMap { texts(it.apply(app, android.widget.FrameLayout(app))) }
        }
        // The foreground notification is checked right after startCommand, before any weather has
        // loaded.
        assertTrue(shadowOf(controller.get()).lastForegroundNotification != null)
        // A degree sign appears once the temperature is shown.
        runMainLooperUntil("a temperature in the ongoing notification: ${shown()}") { shown().any { it.contains("°") } }
        // Destroying the service ends it within the test.
        controller.destroy()
    }
}
