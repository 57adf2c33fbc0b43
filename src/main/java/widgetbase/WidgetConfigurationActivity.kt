package widgetbase

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import config.AppConfig
import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.widget.WidgetThemeEditor

/**
 * Configuration screen of a widget of [kind]: the widget is placed only when the user confirms;
 * leaving the screen otherwise cancels it. Where the options are enabled, the theme editor sets the
 * widgets' look (HostModel.widgetContext): its theme, icon set and the colours picked.
 */
open class WidgetConfigurationActivity(val kind: Int) : AppCompatActivity(), ColorPickerDialogListener {
    var options = WidgetConfigurationOptions()
    private var editor: WidgetThemeEditor? = null
    protected var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        setResult(Activity.RESULT_CANCELED, resultIntent())
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContentView(R.layout.widget_configuration_activity)
        if (options.optionsEnabled) {
            // the look is the host model's: a widget added from the launcher may find the host not loaded yet
            HostApp.getInstance().startLoading {
                val look = HostApp.getInstance().model.widgetContext
                editor = WidgetThemeEditor(this).apply {
                    setSettings(look); setDefaults(look); bindViews()
                    shapeSelector.addFunction { look.iconSet = getIconType() }
                }
            }
        } else {
            findViewById<View>(R.id.theme_section).visibility = View.GONE
        }
        val button = findViewById<Button>(R.id.button)
        button.text = AppConfig.localize("OK")
        button.setOnClickListener { confirm() }
    }

    protected fun confirm() {
        // the look chosen is kept in the options
        if (options.optionsEnabled) {
            YoModel.options.invalidate()
            YoModel.options.apply()
        }
        // the widgets placed, this one among them, are drawn anew with the look
        HostApp.getInstance().diagnostics.onServiceStart()
        setResult(Activity.RESULT_OK, resultIntent())
        finish()
    }

    /** The colour picker's choice (its dialog id is the colour box's view id) goes into the look. */
    override fun onColorSelected(dialogId: Int, color: Int) {
        val look = HostApp.getInstance().model.widgetContext
        if (dialogId == R.id.background_color) {
            look.backgroundColor = color
            editor?.setBackgroundBoxColor(color)
        } else {
            look.textColor = color
            editor?.setTextBoxColor(color)
        }
    }

    override fun onDialogDismissed(dialogId: Int) {
    }

    private fun resultIntent() = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
}
