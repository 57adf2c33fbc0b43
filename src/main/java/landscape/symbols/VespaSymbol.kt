/*
 * Scooter street actor that sets its width, bounds, headlight, rider seat points at a shared
 * height, a scaled speed step, and four default sound names.
 */
package landscape.symbols

import rs.lib.mp.pixi.Point2
import welrivex.WelriVex

class VespaSymbol(welriVex: WelriVex) : StreetSymbol(welriVex, "VespaSymbol") {
    init {
        val scale = welriVex.vectorScale
        val k = 0.35f * scale

        width = 160f
        setBoundsSize(0.06f, 0.15f)
        addHeadLight(42f, -91f)
        setHeadLightOffset(140f, 50f)

        val sitY = -72 * k
        driverSitPoint = Point2(-30 * k, sitY)
        passengerSitPoint = Point2(-60 * k, sitY)

        // The easing step grows with `vectorScale`, so speed changes keep pace with the drawing
        // scale.
        stepSize = 1e-4f * scale

        defaultSoundNames = arrayOf("vespa-01", "vespa-02", "vespa-03", "vespa-04")
    }

    companion object
}
