package main

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The location the main view shows (the one the user selected), with its weather.
 */
class LocationModel(private val model: MainModel) {
    val location = Location(YoModel.locationManager, "main")

    /** The main view's model this belongs to. */
    fun getModel(): MainModel = model

    fun getSelectedLocation(): Location = location

    /** The location as the views read it. */
    fun getLocationInfo(): Location = location

    /** The moment shown at the location (time, sun and moon, weather); its weather follows the location's. */
    private val momentModel = MomentModel().also { it.location = location; it.setEnabled(true) }

    fun getMomentModel(): MomentModel = momentModel
}
