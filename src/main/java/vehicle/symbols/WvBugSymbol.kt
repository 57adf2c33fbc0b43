/*
 * Sets the bug's size and offset, a random color from VehicleColors.colors() and the scene's
 * default sounds.
 */
package vehicle.symbols

import sampling.RandomUtils
import welrivex.WelriVex

class WvBugSymbol(welriVex: WelriVex) : WelriVexSymbol(welriVex, "WvBugSymbol") {
    init {
        setWidth(147f)
        setHeight(11.75f)
        setOffset(67f, -26f)
        color = RandomUtils.randomElement(VehicleColors.colors())
        sounds = Scene.defaultSounds
    }
}
