package weatherevents

import rs.lib.mp.event.Event

/** The weather of the location [locationId] changed (loaded, or its load failed). */
class WeatherEvent(@JvmField val locationId: String) : Event("weather")
