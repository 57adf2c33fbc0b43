/*
 * Maps a skin key to a builder that constructs the matching creature for a given street context,
 * and hands out instances through create. The registry is filled once when the object initializes,
 * so every key is in place before the first call. An unknown key is logged and yields null instead
 * of throwing.
 */
package app.theme

import app.gift.GiftCreature
import cat.CatMan
import core.Logger
import app.theme.Engineer as Creature
import dog.DogMan
import street.creature.BouncingCreature
import street.creature.StreetCreatureContext

object CreatureFactory {
	/**
	 * Holds only the four human keys; "moroz", "cat" and "dog" are registered in builders but are
	 * absent from this array.
	 */
	@JvmField
	val names = arrayOf("gentleman", "woman", "girl", "boy")

	private var builders = HashMap<String, SkinFactory>()

	init {
		builders.put("gentleman", object : SkinFactory {
			override fun createStyle(creatureContext: StreetCreatureContext): Creature {
				return GentlemanMan(creatureContext)
			}
		})
		builders.put("moroz", object : SkinFactory {
			override fun createStyle(creatureContext: StreetCreatureContext): Creature {
				return GiftCreature(creatureContext)
			}
		})
		builders.put("woman", object : SkinFactory {
			override fun createStyle(creatureContext: StreetCreatureContext): Creature {
				return WomanMan(creatureContext)
			}
		})
		builders.put("girl", object : SkinFactory {
			override fun createStyle(creatureContext: StreetCreatureContext): Creature {
				return GirlMan(creatureContext)
			}
		})
		builders.put("boy", object : SkinFactory {
			override fun createStyle(creatureContext: StreetCreatureContext): Creature {
				return BoyMan(creatureContext)
			}
		})
		builders.put("cat", object : SkinFactory {
			override fun createStyle(creatureContext: StreetCreatureContext): CatMan {
				return CatMan(creatureContext)
			}
		})
		builders.put("dog", object : SkinFactory {
			override fun createStyle(creatureContext: StreetCreatureContext): DogMan {
				return DogMan(creatureContext)
			}
		})
	}

	@JvmStatic
	fun create(creatureContext: StreetCreatureContext, name: String): BouncingCreature? {
		// Lookup is an exact, case-sensitive key match, so "cat" returns a CatMan while "Cat"
		// finds no entry.
		val builder = builders[name]
		if (builder == null) {
			Logger.warn("ClassicCreatureFactory.create(), builder not found, name=" + name)
			return null
		}
		return builder.createStyle(creatureContext)
	}
}
