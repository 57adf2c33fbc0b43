package yo.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.TextView
import org.junit.After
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
import yo.host.YoWindowApplication
import yo.widget.small.MiniWidgetProvider

/** The widget update service: each start draws the running widgets anew. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class WidgetUpdateServiceTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private var server: LocalServer? = null

    @After
    fun tearDown() {
        server?.stop()
        AppStart.reset()
    }

    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun serviceStartRedrawsTheWidgets() {
        server = LocalServer().start().also { it.install() }
        val manager = AppWidgetManager.getInstance(app)
        val id = shadowOf(manager).createWidget(MiniWidgetProvider::class.java, R.layout.widget_mini_layout)
        MiniWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, MiniWidgetProvider::class.java)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        runMainLooperUntil("widget drawn") { texts(shadowOf(manager).getViewFor(id)).any { it.contains("Oxford") } }
        manager.updateAppWidget(id, RemoteViews(app.packageName, R.layout.widget_loading))
        Robolectric.buildService(WidgetUpdateService::class.java, Intent()).create().startCommand(0, 1)
        runMainLooperUntil("widget drawn anew: ${texts(shadowOf(manager).getViewFor(id))}") { texts(shadowOf(manager).getViewFor(id)).any { it.contains("Oxford") } }
    }
}
