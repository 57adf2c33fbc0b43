package yo.lib.mp.gl.landscape.context

import app.thunder.TimeDelta

/**
 * What changed in the landscape context since the last apply: the time, light, season and weather
 * parts of TimeDelta, plus the [forecast] (the forecast's place on the time bar).
 */
open class LandscapeContextDelta : TimeDelta() {
    @JvmField
    var forecast = false
}
