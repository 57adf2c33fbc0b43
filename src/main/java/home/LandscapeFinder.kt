package home

import yo.lib.mp.model.YoModel
import yo.window.HomeController

/** Finds the landscape the window should show for a location. */
class LandscapeFinder(private val controller: HomeController) {
    fun findForLocation(locationId: String): String =
        YoModel.landscapeManager.resolveLandscapeId(YoModel.landscapeManager.findLandscapeIdForLocationId(locationId))
}
