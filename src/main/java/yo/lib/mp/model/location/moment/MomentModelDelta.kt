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
}
