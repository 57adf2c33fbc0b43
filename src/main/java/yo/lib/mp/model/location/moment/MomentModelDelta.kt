package yo.lib.mp.model.location.moment

/**
 * What changed in a MomentModel at one change event: everything (all), or the weather.
 */
class MomentModelDelta {
    @JvmField
    var all = false
    @JvmField
    var weather = false
    /** The sun and moon moved. */
    @JvmField
    var astro = false
    /** The day shown changed. */
    @JvmField
    var day = false
    /** What changed of the location the moment is of; null when it did not change. */
    @JvmField
    var location: yo.lib.mp.model.location.LocationDelta? = null
}
