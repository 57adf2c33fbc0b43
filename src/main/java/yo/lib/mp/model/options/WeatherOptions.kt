/*
 * Hands the "weather" JSON object to WeatherManager for both reading and writing, so its keys sit
 * directly in that object. After each read it listens for manager changes and invalidates the
 * options on any of them.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.weather.WeatherManager

object WeatherOptions: OptionsNode("weather") {
    override fun doReadJson(json: JsonObject?) {
        WeatherManager.readJson(json)
        WeatherManager.onChange.addListener(onWeatherManagerChange)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        WeatherManager.writeJson(parent)
    }

    private val onWeatherManagerChange = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            invalidate()
        }
    }
}
