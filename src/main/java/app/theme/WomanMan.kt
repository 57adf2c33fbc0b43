package app.theme

import device.DeviceProfile
import random.Random2
import street.creature.StreetCreatureContext

/** A woman of the street: a woman's body in the women's colours, walking a little slower than men. */
class WomanMan(creatureContext: StreetCreatureContext) : Engineer(creatureContext) {

    init {
        val skin = creatureContext.facade.createSkin("woman")
        skin.useFbData = true
        setBody(GirlBody(this, skin))
    }

    override fun configure() {
        if (randomizeScale) setScale(getScale() * (1 + Random2.nextFloat() * 0.08f))
        super.configure()
        setSpeedRange(DeviceProfile.density() * 10, DeviceProfile.density() * 14 * getScale())
    }
}
