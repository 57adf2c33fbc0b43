package widgetbase

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import config.AppConfig

/**
 * Configuration screen of a widget of [kind]: the widget is placed only when the user confirms;
 * leaving the screen otherwise cancels it.
 */
open class WidgetConfigurationActivity(val kind: Int) : Activity() {
    var options = WidgetConfigurationOptions()
    protected var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        setResult(Activity.RESULT_CANCELED, resultIntent())
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        val button = Button(this)
        button.text = AppConfig.localize("OK")
        button.setOnClickListener { confirm() }
        setContentView(button)
    }

    protected fun confirm() {
        setResult(Activity.RESULT_OK, resultIntent())
        finish()
    }

    private fun resultIntent() = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
}
