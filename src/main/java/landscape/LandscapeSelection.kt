package landscape

/** A landscape chosen to be shown in [view]; not saved while it is only a preview or a fresh import. */
class LandscapeSelection(val view: LandscapeView2?, val landscapeId: String) {
    var isSaved = true
}
