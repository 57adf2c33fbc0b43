package di

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import yo.widget.WidgetSettingsRecord

/**
 * A widget's own location (the one its record names) and the moment shown at it, apart from the
 * location the main window shows.
 */
class OverflowMenuViewModel(private val record: WidgetSettingsRecord) {
    private val location = Location(YoModel.locationManager, "widget${record.appWidgetId}")
    private val momentModel = MomentModel(location, "widget${record.appWidgetId}")

    init {
        record.locationId?.let { location.select(it) }
        momentModel.setEnabled(true)
    }

    fun getWidgetRecord(): WidgetSettingsRecord = record

    fun getWidgetInfo(): WidgetSettingsRecord = record

    fun getLocation(): Location = location

    fun getMomentModel(): MomentModel = momentModel

    fun dispose() {
        momentModel.dispose()
        location.dispose()
    }
}
