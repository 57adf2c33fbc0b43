package americana.town

import app.welrivex.cafe.CafeManager
import welrivex.OverflowMenuViewModel
import welrivex.StreetLocation
import welrivex.WelriVex

// The street's values as the town's street code names them.

internal fun WelriVex.setBackgroundLayer(value: CafeManager?) {
    backgroundLayer = value
}

/** The street's men controller, which makes and routes its men. */
internal val WelriVex.actorManager: OverflowMenuViewModel
    get() = menController

internal val WelriVex.isStarted: Boolean
    get() = started

internal fun WelriVex.findLocation(id: String): StreetLocation? = getLocationById(id)
