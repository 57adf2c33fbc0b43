package home

import yo.window.HomeController

/** Brings the weather of the window's location up to date. */
class WeatherUpdater(private val controller: HomeController) {
    fun update() {
        controller.activeModel.getLocation().weather.loadWeather(false, 0L, false)
    }
}
