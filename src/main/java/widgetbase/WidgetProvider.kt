package widgetbase

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.forecast.widget.ForecastWidgetController
import app.widget.clock.ClockWidgetController
import yo.host.HostApp
import yo.lib.mp.model.location.LocationManager
import yo.widget.WeatherWidgetController
import yo.widget.WidgetController
import yo.widget.WidgetSettingsRecord

/**
 * Home-screen widget provider of one widget kind (1 mini .. 6 small clock): each widget gets its
 * controller (kept in HostApp's diagnostics), which draws its remote views; the refresh action
 * reloads the weather of the widget named in it, and a widget's taps (update broadcasts naming
 * one widget) go to its controller.
 */
open class WidgetProvider(val kind: Int) : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        // an update may reach a process whose host is not loaded yet: the controllers read its model
        HostApp.getInstance().startLoading { for (id in appWidgetIds) obtainController(context, id).updateIfIdle() }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // a widget's own tap: an update broadcast naming one widget, for that widget's controller
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            HostApp.getInstance().startLoading { HostApp.getInstance().diagnostics.getController(id)?.onReceive(intent) }
            return
        }
        if (intent.action != ACTION_REFRESH) return
        val id = intent.getIntExtra("extra_widget_id", AppWidgetManager.INVALID_APPWIDGET_ID)
        val controller = HostApp.getInstance().diagnostics.getController(id) ?: return
        // every provider hears the action: only the widget's own kind refreshes it
        if (controller.getLocationHolder().getWidgetRecord().widgetType == kind) controller.refreshWeather()
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val widgets = HostApp.getInstance().diagnostics
        for (id in appWidgetIds) widgets.remove(id)?.dispose()
    }

    private fun obtainController(context: Context, appWidgetId: Int): WidgetController {
        val widgets = HostApp.getInstance().diagnostics
        widgets.getController(appWidgetId)?.let { return it }
        val record = WidgetSettingsRecord(appWidgetId, appWidgetId, kind, LocationManager.HOME_ID)
        val app = context.applicationContext
        val controller = when (kind) {
            3 -> ForecastWidgetController(app, record)
            5, 6 -> ClockWidgetController(app, record)
            else -> WeatherWidgetController(app, record)
        }
        widgets.add(controller)
        controller.start()
        return controller
    }

    companion object {
        const val ACTION_REFRESH = "yo.widget.ACTION_REFRESH"
    }
}
