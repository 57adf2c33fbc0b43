package yo.lib.mp.gl.landscape.context

import app.thunder.TimeDelta
import yo.lib.mp.model.location.moment.MomentModelDelta

/**
 * What changed in the landscape context since the last apply: the time, light, season and weather
 * parts of TimeDelta, plus the [forecast] (the forecast's place on the time bar).
 */
open class LandscapeContextDelta : TimeDelta() {
    @JvmField
    var forecast = false

    /** Day may have turned to night or back: the time moved. */
    val daytime: Boolean
        get() = time

    /** The moment's part of the change: the sun and moon moved with the time; null when it stayed. */
    val moment: MomentModelDelta?
        get() = if (time) MomentModelDelta().also { it.astro = true } else null
}
