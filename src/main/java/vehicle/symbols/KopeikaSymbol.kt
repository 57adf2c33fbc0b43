/*
 * Sets up a plain vehicle symbol with a fixed wheel base, frame rate and fender offsets, a random
 * base color and the first light name.
 */
package vehicle.symbols

import sampling.RandomUtils
import welrivex.WelriVex

class KopeikaSymbol(welriVex: WelriVex) : WelriVexSymbol(welriVex, "KopeikaSymbol") {

    init {
        setWheelBase(155.0f)
        setFrameRate(12.0f)
        setFenderOffsets(78.0f, -30.0f)
        baseColor = RandomUtils.randomElement(VehicleColors.clockColors)
        lightName = Scene.LIGHT_NAME_FIRST
    }
}
