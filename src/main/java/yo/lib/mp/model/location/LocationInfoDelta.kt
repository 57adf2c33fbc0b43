package yo.lib.mp.model.location

/**
 * What changed in a location info: everything ([all]) or only the landscape picked for it.
 */
class LocationInfoDelta {
    @JvmField
    var all = false

    private var landscape = false

    fun getLandscape(): Boolean = landscape

    fun setLandscape(value: Boolean) {
        landscape = value
    }
}
