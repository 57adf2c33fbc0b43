package yo.lib.mp.model.location.weather

import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather now at a location.
 */
class CurrentWeather(location: Location) : LocationWeatherPart(location, WeatherManager.CURRENT)
