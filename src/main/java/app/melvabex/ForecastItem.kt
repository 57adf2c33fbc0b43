/*
 * Holds one forecast row: an id, title, summary and optional station.
 */
package app.melvabex

import yo.lib.mp.model.location.StationInfo

class ForecastItem(
    val id: String,
    val title: String,
    val summary: String,
    val station: StationInfo? = null,
) {
}
