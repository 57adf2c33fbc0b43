package app.melvabex

/**
 * Parameters passed to [LocationPropertiesViewModel].
 *
 * @property locationId the location ID to edit.
 * @property home true when the location is the home location.
 */
class LocationParams(
    val locationId: String,
    val home: Boolean,
)
