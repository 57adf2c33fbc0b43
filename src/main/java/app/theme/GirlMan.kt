/*
 * Girl creature with a girl skin and body and a default age of 16; configure scales her by age and
 * sets the step lengths and a density-based speed range.
 */
package app.theme

import device.DeviceProfile
import app.theme.Engineer as Creature
import street.creature.StreetCreatureContext

class GirlMan(creatureContext: StreetCreatureContext) : Creature(creatureContext) {

	init {
		val fd = creatureContext.facade
		val skin = fd.createSkin("girl")
		skin.useFbData = true
		val armature = GirlBody(this, skin)
		setBody(armature)
		manAge = 16
	}

	override fun configure() {
		minStepLength = 15.6f / vectorScale
		maxStepLength = 40f / vectorScale
		// Step lengths are divided by vectorScale, so a smaller vector scale gives longer steps in
		// vector units.
		setScale(getScale() * ScaleCalculator.INSTANCE.computeScaleLarge(manAge.toFloat()))
		super.configure()
		val min = DeviceProfile.density() * 10
		// The top speed uses the scale after the age factor is applied, so larger girls can move
		// faster.
		val max = DeviceProfile.density() * 15 * getScale()
		setSpeedRange(min, max)
	}
}
