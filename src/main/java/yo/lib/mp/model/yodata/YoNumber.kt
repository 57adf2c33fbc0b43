package yo.lib.mp.model.yodata

import yo.lib.mp.model.weather.MomentWeather

/** A number of the weather data: its value, NaN while not provided. */
typealias YoNumber = MomentWeather.Value
