package services

import rs.lib.mp.event.Signal

/**
 * What the stage's UI tells the host: a landscape picked in the scene (its id, and whether its
 * trial is finished) and a tap on the alarm clock. The host sets the handlers.
 */
class StageUiController {
    private var onLandscapeSelected: ((String, Boolean) -> Unit)? = null
    private val onAlarmClick = Signal<Any?>()

    fun setOnLandscapeSelected(handler: ((String, Boolean) -> Unit)?) {
        onLandscapeSelected = handler
    }

    fun getOnAlarmClick(): Signal<Any?> = onAlarmClick

    /** The user picked the landscape [landscapeId] in the scene. */
    fun selectLandscape(landscapeId: String, finished: Boolean) {
        onLandscapeSelected?.invoke(landscapeId, finished)
    }

    fun alarmClick() = onAlarmClick.dispatch(null)
}
