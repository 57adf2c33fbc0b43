/*
 * Assembles the first street line. It creates three gates and nine houses, all at scale 225, and
 * names the houses first_line_house_0 to first_line_house_8 in order. The gates are added as
 * children first, then the houses in field order. @JvmField exposes seven houses as plain Java
 * fields, while houseA and houseEight are reached through Kotlin getters.
 */
package town.landscape

import app.landscape.effects.Gate
import landscape.LandscapePart

class FirstLineTown:LandscapePart() {
	companion object {
	}

	/**
	 * Each house's number in its name matches its place in the add order below.
	 */
	val houseA = ShopHouseA("first_line_house_0", 225f)
	@JvmField val houseB = ShopHouseB("first_line_house_1", 225f)
	@JvmField val houseC = GardenHouse("first_line_house_2", 225f)
	@JvmField val cafeHouse = CafeHouse("first_line_house_3", 225f)
	@JvmField val houseE = ShopHouseE("first_line_house_4", 225f)
	@JvmField val smallHouse = SmallHouse("first_line_house_5", 225f)
	@JvmField val wideHouse = WideHouse("first_line_house_6", 225f)
	@JvmField val houseSeven = HouseSeven("first_line_house_7", 225f)
	val houseEight = HouseEight("first_line_house_8", 225f)

	init {
		addChild2(Gate("gate1", 225f))
		addChild2(Gate("gate2", 225f))
		addChild2(Gate("gate3", 225f))


		addChild2(houseA)
		addChild2(houseB)
		addChild2(houseC)
		addChild2(cafeHouse)
		addChild2(houseE)
		addChild2(smallHouse)
		addChild2(wideHouse)
		addChild2(houseSeven)
		addChild2(houseEight)
	}
}
