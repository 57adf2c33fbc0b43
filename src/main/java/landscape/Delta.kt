package landscape

/**
 * A change of the landscape a nest (LandscapeView2) shows: the one it showed and the one it shows
 * now.
 */
class Delta {
    var oldLandscape: LandscapeView? = null
    var newLandscape: LandscapeView? = null
}
