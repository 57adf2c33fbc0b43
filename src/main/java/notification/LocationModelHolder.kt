package notification

import rs.lib.mp.time.Moment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The ongoing notification's own location and moment model, apart from the window's: its weather
 * follows the location's, and [getMoment] is the moment the notification shows (live, or the
 * forecast item picked in it).
 */
class LocationModelHolder {
    private val location = Location(YoModel.locationManager, "notification")
    private val momentModel = MomentModel(location, "notification")

    init {
        momentModel.setEnabled(true)
    }

    fun getLocation(): Location = location

    fun getMomentModel(): MomentModel = momentModel

    fun getMoment(): Moment = momentModel.moment

    fun dispose() {
        momentModel.dispose()
        location.dispose()
    }
}
