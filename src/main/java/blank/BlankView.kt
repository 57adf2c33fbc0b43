package blank

import landscape.LandscapeView
import landscape.LandscapeView3

/**
 * A view with no content of its own: the sky alone, shown by a landscape until the views that
 * hold its content (e.g. a photo) are loaded and take its place.
 */
class BlankView(landscape: LandscapeView) : LandscapeView3(landscape) {
    init {
        debugName = "blank"
    }
}
