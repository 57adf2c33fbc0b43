package yo.lib.mp.model.location

import yo.lib.mp.model.location.weather.LocationWeatherDelta

/**
 * What changed in a Location, told by its onChange as a DeltaEvent: everything ([all]), the
 * weather (its delta), the home location, the location switched to another one, or its info.
 */
class LocationDelta {
    @JvmField
    var all = false

    @JvmField
    var weather: LocationWeatherDelta? = null

    @JvmField
    var home = false

    @JvmField
    var switched = false

    @JvmField
    var info = false
}
