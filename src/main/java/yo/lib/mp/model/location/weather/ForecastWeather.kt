package yo.lib.mp.model.location.weather

import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather forecast of a location.
 */
class ForecastWeather(location: Location) : LocationWeatherPart(location, WeatherManager.FORECAST)
