/*
 * Shows a dialog listing the app's home-screen widgets by translated title and hands the picked
 * WidgetInfo to a callback the caller sets. getWidgets builds the list, and onCreateDialog shows
 * its titles in the same order, so the index the dialog reports maps straight back to an entry.
 */
package widget

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import config.AppConfig
import yo.app.R
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetProvider

/** Lists the app's widgets; the one picked goes to [onWidgetSelected] and the dialog closes. */
class WidgetPickerDialog : DialogFragment() {
    /**
     * Set by the caller before the dialog is shown; when it is null, a pick only closes the
     * dialog.
     */
    @JvmField
    var onWidgetSelected: ((WidgetInfo) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Read once here: the click handler indexes this same list, while getWidgets builds a new
        // one on every call.
        val widgets = getWidgets()
        return AlertDialog.Builder(requireActivity())
            .setTitle(AppConfig.translate("Select a widget"))
            .setItems(widgets.map { it.title }.toTypedArray()) { _, i ->
                onWidgetSelected?.invoke(widgets[i])
                dismiss()
            }
            .create()
    }

    companion object {
        fun getWidgets(): List<WidgetInfo> = listOf(
            WidgetInfo(AppConfig.translate("Nano"), R.drawable.widget_preview, NanoWidgetProvider::class.java),
            WidgetInfo(AppConfig.translate("Mini"), R.drawable.widget_preview, MiniWidgetProvider::class.java),
            WidgetInfo(AppConfig.translate("Forecast"), R.drawable.widget_preview, ForecastWidgetProvider::class.java),
            WidgetInfo(AppConfig.translate("Inspector"), R.drawable.widget_preview, InspectorWidgetProvider::class.java),
            WidgetInfo(AppConfig.translate("Clock"), R.drawable.widget_preview, ClockWidgetProvider::class.java),
            WidgetInfo(AppConfig.translate("Clock Small"), R.drawable.widget_preview, ClockSmallWidgetProvider::class.java)
        )
    }
}
