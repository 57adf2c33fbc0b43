/*
 * Places a mini widget through Robolectric's AppWidgetManager shadow and lets its provider draw it
 * from a LocalServer. The widget is then reset to the loading layout and the configuration
 * activity is run. Picking the light theme and pressing OK must set the shared widget look, finish
 * with the result Android expects from a widget configuration screen, and draw the widget again.
 */
package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.TextView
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
import server.LocalServer
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.HostApp
import yo.host.YoWindowApplication

/** A widget's configuration screen: the theme picked there becomes the widgets' look, and OK places the widget. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class WidgetThemeTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun themePickedOnTheConfigurationScreenIsSavedForTheWidgetAndDrawsIt() {
        val app = RuntimeEnvironment.getApplication()
        // The server is installed before anything loads and is stopped in finally, so a failed
        // check does not leave it running.
        val server = LocalServer().start().also { it.install() }
        try {
            confirmLightTheme(app)
        } finally {
            server.stop()
        }
    }

    /**
     * Collects every TextView's text, depth first; a null view or any other view gives nothing.
     */
    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun confirmLightTheme(app: android.app.Application) {
        // a mini widget on the home screen, drawn, then shown as loading again
        val manager = AppWidgetManager.getInstance(app)
        val c = yo.widget.small.MiniWidgetProvider::class.java
        // The shadow creates the widget with the loading layout. The provider then gets the update
        // broadcast a launcher sends, built by hand and delivered straight to a new instance.
        val id = shadowOf(manager).createWidget(c, R.layout.widget_loading)
        c.getDeclaredConstructor().newInstance().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, c)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        runMainLooperUntil("widget drawn") { texts(shadowOf(manager).getViewFor(id)).any { it.contains("Oxford") } }
        // With the loading layout put back, the Oxford awaited at the end can only come from a
        // draw after OK.
        manager.updateAppWidget(id, RemoteViews(app.packageName, R.layout.widget_loading))
        // The screen is told widget 7 through EXTRA_APPWIDGET_ID, and its result must carry 7
        // back.
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        val a = Robolectric.buildActivity(yo.widget.small.MiniWidgetConfigurationActivity::class.java, intent).setup().get()
        runMainLooperUntil("theme editor bound") { a.findViewById<android.view.View>(R.id.light_theme_item).hasOnClickListeners() }
        a.findViewById<android.view.View>(R.id.light_theme_item).performClick()
        // The activated state is how the item shows that it is chosen.
        assertTrue(a.findViewById<android.view.View>(R.id.light_theme_item).isActivated)
        a.findViewById<android.view.View>(R.id.button).performClick()
        val look = HostApp.getInstance().model.widgetContext
        assertEquals(WidgetContext.ThemeType.THEME_LIGHT, look.theme)
        // The light theme brings a white background and the "color" icon set.
        assertEquals(0xFFFFFFFF.toInt(), look.backgroundColor)
        assertEquals("color", look.iconSet)
        assertTrue(a.isFinishing)
        // Android expects a configuration screen to finish with RESULT_OK and the widget id in its
        // result before it places the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(7, shadowOf(a).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // OK draws the placed widget anew with the look
        runMainLooperUntil("widget drawn anew") { texts(shadowOf(manager).getViewFor(id)).any { it.contains("Oxford") } }
    }
}
