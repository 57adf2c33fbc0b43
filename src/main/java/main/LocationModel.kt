package main

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The location the main view shows (the one the user selected), with its weather; a view shown
 * elsewhere (the wallpaper) gives its own location and moment model.
 */
class LocationModel(
    private val model: MainModel,
    val location: Location = Location(YoModel.locationManager, "main"),
    private val momentModel: MomentModel = MomentModel().also { it.location = location; it.setEnabled(true) },
) {

    /** The main view's model this belongs to. */
    fun getModel(): MainModel = model

    fun getSelectedLocation(): Location = location

    /** The location as the views read it. */
    fun getLocationInfo(): Location = location

    /** The moment shown at the location (time, sun and moon, weather); its weather follows the location's. */
    fun getMomentModel(): MomentModel = momentModel
}
