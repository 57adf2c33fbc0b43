/*
 * Carries a formatted temperature, an icon offset and the cache record's updated flag for a single
 * location.
 */
package weather

data class Weather(var temperature: String, var iconIndex: Int, val isUpdated: Boolean)
