/*
 * Picks a creature kind, often at random through the shared generator, builds it through the
 * factory and then tunes its age, state, options and vector scale. spawnByType maps a numeric type
 * to one of the private recipes and falls back to spawnRandom for any other number, then stamps
 * that type on the result. Every recipe goes through createMan, so each spawned creature gets the
 * same scale derived from the context's pixel ratio.
 */
package app.theme

import random.Random2
import sampling.RandomUtils
import street.creature.StreetCreatureContext
import app.theme.Engineer as Creature

class CreatureSpawner (private val context: StreetCreatureContext) {

	companion object {
		/**
		 * True only when the type is 2 or 6 and the creature is a gentleman or a woman, the two
		 * kinds that those types spawn.
		 */
		fun isPreferredType(man: Creature, type: Int): Boolean {
			// types 2 and 6 spawn adults
			return (type == 6 || type == 2)
				&& (man is GentlemanMan || man is WomanMan)
		}
	}

	private fun spawnRandomAdult(): Creature {
		val name = if (Random2.shared.nextFloat() < 0.5) "gentleman" else "woman"
		return createMan(name)
	}

	private fun spawnSingingGentleman(): Creature {
		val creature = createMan("gentleman")
		creature.state = GentlemanMan.STATE_SINGING
		return creature
	}

	private fun spawnRandomAdultDefault(): Creature {
		val name = if (Random2.shared.nextFloat() < 0.5) "gentleman" else "woman"
		return createMan(name)
	}

	private fun spawnIndoorChild(): Creature {
		var name = if (Random2.shared.nextFloat() < 0.5) "boy" else "girl"
		val creature = createMan(name)
		// Children from this path are 8 to 16, younger than the 16 to 20 range used by
		// spawnGirlOrBoy.
		creature.manAge = RandomUtils.interpolateInt(8, 16)
		return creature
	}

	private fun spawnMixedAdultOrChild(): Creature {
		// Splits spawns into 70 percent adults and 30 percent older girls or boys.
		return if (Random2.shared.nextFloat() < 0.7) {
			spawnRandomAdult()
		} else {
			spawnGirlOrBoy()
		}
	}

	private fun spawnIndoorChildOccupied(): Creature {
		val creature = spawnIndoorChild()
		creature.getOptions().indoor = true
		return creature
	}

	private fun spawnGirlOrBoy(): Creature {
		var name = "girl"
		if (Random2.shared.nextFloat() < 0.5) {
			name = "boy"
		}
		val creature = createMan(name)
		if (name == "girl") {
			creature.manAge = RandomUtils.interpolateInt(16, 18)
		}
		else if (name == "boy") {
			creature.manAge = RandomUtils.interpolateInt(16, 20)
		}
		return creature
	}

	fun spawnRandom(): Creature {
		val v = Random2.shared.nextFloat()
		// The draw falls into bands: 0.8 lands in the second band, so 70 percent adults, 20
		// percent older children and 10 percent younger indoor children.
		if (v < 0.7) {
			return spawnRandomAdult()
		}
		else if (v < 0.9) {
			return spawnGirlOrBoy()
		}
		else {
			return spawnIndoorChild()
		}
	}

	fun spawnByType(type: Int): Creature {
		val creature = when (type) {
			2 -> spawnRandomAdult()
			3 -> spawnMixedAdultOrChild()
			4 -> spawnIndoorChildOccupied()
			5 -> spawnSingingGentleman()
			6 -> spawnRandomAdultDefault()
			else -> null
		}
		?: spawnRandom()
		creature.manType = type
		return creature
	}

	fun createMan(name: String): Creature {
		// The cast throws for an unregistered name, because create returns null and null cannot be
		// cast to this non-null type.
		val creature = CreatureFactory.create(context, name) as Creature
		// A pixel ratio of 2 gives a vectorScale of 0.7.
		creature.vectorScale = context.welriVex.getPixelRatio() * 0.35f
		return creature
	}

	/** A man of the kind [type] (see spawnByType). */
	fun create(type: Int): Creature = spawnByType(type)

	/** A man of the registered kind [name] ("gentleman", "woman"...). */
	fun create(name: String): Creature = createMan(name)

	fun reset() {
		// nothing to reset
	}

}
