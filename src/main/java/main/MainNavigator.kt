package main

import rs.lib.mp.event.Signal

/**
 * Asks the host to open one of its screens; the host listens to onOpenRequest, whose payload
 * names the screen (e.g. LOCATION_SEARCH).
 */
class MainNavigator {
    val onOpenRequest = Signal<String>()

    fun openLocationSearch() {
        onOpenRequest.dispatch(LOCATION_SEARCH)
    }

    fun openMenu() = onOpenRequest.dispatch(MENU)

    fun openSettings() = onOpenRequest.dispatch(SETTINGS)

    fun openAlarmClock() = onOpenRequest.dispatch(ALARM_CLOCK)

    fun openRadar() = onOpenRequest.dispatch(RADAR)

    /** Asks for the screen named [targetId]; nothing when null. animated: the host may animate the opening. */
    fun open(targetId: String?, animated: Boolean) {
        if (targetId != null) onOpenRequest.dispatch(targetId)
    }

    /** The landscape and its parameters of the last LANDSCAPE request. */
    var landscapeId: String? = null
        private set
    var landscapeParams: Map<String, Any?> = emptyMap()
        private set

    /** Asks for the landscape screen showing [landscapeId] (the landscape chooser when null). */
    fun openLandscape(landscapeId: String?, params: Map<String, Any?>, origin: Any?) {
        this.landscapeId = landscapeId
        landscapeParams = params
        onOpenRequest.dispatch(LANDSCAPE)
    }

    companion object {
        const val LOCATION_SEARCH = "locationSearch"
        const val MENU = "menu"
        const val SETTINGS = "settings"
        const val ALARM_CLOCK = "alarmClock"
        const val RADAR = "radar"
        const val LANDSCAPE = "landscape"
        /** The selected location's weather settings (WeatherStatePanelView's "Change"). */
        const val CURRENT_SETTINGS = "currentSettings"
    }
}
