/*
 * Street motorcycle actor that sets its body width, rider seat points scaled by the landscape
 * vector scale, headlight position and offset, bounds, and two default sound names.
 */
package landscape.symbols

import rs.lib.mp.pixi.Point2
import welrivex.WelriVex

class HarleySymbol(welriVex: WelriVex) : StreetSymbol(welriVex, "HarleySymbol") {
    init {
        width = 204f
        var k = landscapeVectorScale * 0.35f
        driverSitPoint = Point2(-57 * k, -60 * k)
        passengerSitPoint = Point2(-85 * k, -62 * k)

        setBoundsSize(0.06f, 0.15f)
        addHeadLight(48f, -83f)
        setHeadLightOffset(120f, 40f)

        defaultSoundNames = arrayOf("harley-01", "harley-02")
    }
}
