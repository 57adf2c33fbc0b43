/*
 * Holds the location ID row; setLocationId records whether an id exists and then fills the label
 * and stripped text.
 */
package app.melvabex

import config.AppConfig
import yo.lib.mp.model.location.LocationId

class LocationIdRow {
    var idSet: Boolean = false
        private set
    lateinit var label: String
    lateinit var text: String

    fun setLocationId(id: String?) {
        idSet = id != null
        // On null the lateinit label and text may stay uninitialized, so callers should check
        // idSet first.
        if (id == null) return
        label = AppConfig.localize("Location ID")
        text = LocationId.stripGn(id)
    }
}
