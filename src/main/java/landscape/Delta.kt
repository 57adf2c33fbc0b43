package landscape

import rs.lib.mp.event.Event

/**
 * A change of the landscape a nest (LandscapeView2) shows: the one it showed and the one it shows
 * now.
 */
class Delta : Event("landscapeChange") {
    var oldLandscape: LandscapeView? = null
    var newLandscape: LandscapeView? = null
}
