package yo.widget

/** The saved settings of one widget: its controller id, Android widget id, kind and location. */
class WidgetSettingsRecord(
    @JvmField var widgetId: Int,
    @JvmField var appWidgetId: Int,
    @JvmField var widgetType: Int,
    @JvmField var locationId: String?
) {
    /** Look values this widget sets for itself ("textColor", "backgroundColor", ..); null: none. */
    var overrides: Map<String, Any?>? = null

    override fun toString() = "WidgetSettingsRecord(id=$widgetId, appWidgetId=$appWidgetId, type=$widgetType, location=$locationId)"
}
