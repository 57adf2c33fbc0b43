/*
 * Defines the gentleman creature: its skin, body and laugh sounds, a singing variant that stands
 * still and flees when tapped, and a temperature-weighted choice of outfit at configure time. The
 * outfit indices 1 to 6 and the behaviour states 7 and 8 share the same state field. For that
 * reason updateLayers runs only while state is still 0, and a singer skips it entirely.
 */
package app.theme

import app.welrivex.cafe.ManCafeScript
import core.Logger
import random.Random2
import rs.lib.mp.pixi.PointerEvent
import sampling.RandomUtils
import street.creature.StreetCreatureContext
import math.MathUtils as MathUtil
import text.TextUtil
import app.theme.Engineer as Creature

open class GentlemanMan(creatureContext: StreetCreatureContext) : Creature(creatureContext) {

	companion object {
		@JvmField
		val LAYER_IDX_BASE = 1
		@JvmField
		val LAYER_IDX_1 = 2
		@JvmField
		val LAYER_IDX_2 = 3
		@JvmField
		val LAYER_IDX_3 = 4
		@JvmField
		val LAYER_IDX_4 = 5
		@JvmField
		val LAYER_IDX_5 = 6
		private val LAYER_COUNT = 7

		@JvmField
		val STATE_SINGING: Int = 7
		@JvmField
		val STATE_IDLE: Int = 8

		@JvmField
		val STATE_LAST = 9
		private var nextStateId = STATE_LAST + 1
	}

	override fun doToast() {
		// Toasting only works while a cafe script is driving the man; any other script is logged
		// and ignored.
		if (script !is ManCafeScript) {
			Logger.warn("Man.doToast(), myScript is not ManCafeScript, skipped")
			return
		}
		(script as ManCafeScript).toast()
	}

	init {
		val fd = creatureContext.facade
		val skin = fd.createSkin("gentleman")
		skin.useFbData = true
		val armature = GentlemanBody(this, skin)
		setBody(armature)
		// Builds six names, "man_laugh-" followed by the formatted numbers 1 through 6.
		soundNames = Array(6) { "man_laugh-" + TextUtil.formatInt(it + 1) }
		hasVoice = true
	}

	override fun doTap(e: PointerEvent) {
		if (state == STATE_SINGING) {
			stopSound()
			// Doubling the speed before runAway makes an interrupted singer flee faster than he
			// normally walks.
			setSpeed(getSpeed() * 2)
			runAway()
			return
		}
		super.doTap(e)
	}

	override fun configure() {
		// A singer keeps his exact scale, never walks and uses only the "kalinka" sound.
		if (state == STATE_SINGING) {
			randomizeScale = false
			isStatic = true
			canWalk = false
			soundNames = arrayOf("kalinka")
			super.configure()
			return
		}

		if (randomizeScale) {
			val rnd = Random2.shared.nextFloat()
			setScale(getScale() * (1 + rnd * 0.1f))
		}

		val temperature = weather.temperature.value
		if (temperature.isNaN()) Logger.warn("Gentleman temperature is NaN")
		if (state == 0) updateLayers(temperature)

		super.configure()
	}

	// picks the outfit state by temperature-dependent weights
	private fun updateLayers(temperature: Float) {
		val weights = FloatArray(LAYER_COUNT)
		// Index 0 and LAYER_IDX_BASE share 0.9 between them, with the base layer weighted more in
		// the cold. Layers 1 and 2 grow as the temperature rises from 20 to 25. Plain gentlemen
		// never get the base layer or layer 3.
		val w = if (isPlain) 0f else MathUtil.map(temperature, 15f, 22f, 1f, 0f) * 0.5f
		weights[LAYER_IDX_BASE] = w
		weights[0] = 0.9f - w
		weights[LAYER_IDX_3] = if (isPlain) 0f else 0.1f
		weights[LAYER_IDX_1] = MathUtil.map(temperature, 20f, 25f, 0f, 1f) * 0.1f
		weights[LAYER_IDX_2] = MathUtil.map(temperature, 20f, 25f, 0f, 1f) * 0.1f
		weights[LAYER_IDX_4] = 0.05f
		weights[LAYER_IDX_5] = 0.05f
		state = RandomUtils.pickWeightedIndex(weights)
	}
}
