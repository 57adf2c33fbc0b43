package widget

/** What each home-screen widget shows: its selected forecast day and its density step. */
class WidgetSelectionController {
    private val selectedDays = HashMap<Int, Int>()
    private val densities = HashMap<Int, Int>()

    fun getSelectedDay(widgetId: Int): Int = selectedDays[widgetId] ?: 0

    fun setSelectedDay(widgetId: Int, day: Int) {
        selectedDays[widgetId] = day
    }

    fun getDensity(widgetId: Int): Int = densities[widgetId] ?: 0

    fun setDensity(widgetId: Int, density: Int) {
        densities[widgetId] = density
    }
}
