package landscape

/**
 * The controller of the landscape session a screen shows: it holds the [session] and the
 * [eventBox] of the events waiting to be shown on it.
 */
class LandscapeSessionController(val session: LandscapeSession) {
    val eventBox = EventBox()
}
