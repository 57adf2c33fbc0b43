/*
 * Taxi symbol whose headlightsOn flag chooses both its paint and its roof lights. On gives a fixed
 * color and driver sounds, while off keeps the color or draws a random taxi color.
 */
package vehicle.symbols

import sampling.RandomUtils
import welrivex.WelriVex

class TaxiSymbol(welriVex: WelriVex): WelriVexSymbol(welriVex, name = "TaxiSymbol") {
    @JvmField
    var headlightsOn = false

    init {
        setWidth(174f)
        setHeight(12.85f)
        setOffset(85f, -34f)
        sounds = arrayOf("honk-chrysler")
    }

    override fun applyTaxiState() {
        if (headlightsOn) {
            color = 0xffc000
            driverSounds = arrayOf("honk-chrysler", "taxi_driver-01", "taxi_driver-02", "taxi_driver-03")
        } else if (color == -1) {
            color = RandomUtils.randomElement(VehicleColors.taxiColors())
        }
    }

    override fun updateLights() {
        super.updateLights()
        val taxiLight = container.getChildByName("taxi_light")
        // The taxi light and checkers show only with headlightsOn and are recolored only when
        // shown.
        taxiLight.isVisible = headlightsOn
        if (taxiLight.isVisible) {
            taxiLight.colorTransform = brightTransform
        }
        val checkers = container.getChildByName("checkers")
        checkers.isVisible = headlightsOn
        if (checkers.isVisible) {
            checkers.colorTransform = darkTransform
        }
    }
}
