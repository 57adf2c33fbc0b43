package app.theme

import device.DeviceProfile
import street.creature.StreetCreatureContext

/** A boy of the street (a man's body), scaled by his age and quick on his feet. */
class BoyMan(creatureContext: StreetCreatureContext) : Engineer(creatureContext) {

    init {
        val skin = creatureContext.facade.createSkin("boy")
        skin.useFbData = true
        setBody(GentlemanBody(this, skin))
        manAge = 12
    }

    override fun configure() {
        minStepLength = 15.6f / vectorScale
        maxStepLength = 40f / vectorScale
        setScale(getScale() * ScaleCalculator.INSTANCE.computeScaleLarge(manAge.toFloat()))
        super.configure()
        setSpeedRange(DeviceProfile.density() * 12, DeviceProfile.density() * 18 * getScale())
    }
}
