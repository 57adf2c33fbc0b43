package backline

import landscape.LandscapePart

/** The back line of the town's houses at [path]: the church, the town hall (two doors) and a house. */
class BackHouseLine(path: String) : LandscapePart(path) {
    val church = LineHouse("church")
    val townHall = LineHouse("town_hall")
    val house2 = LineHouse("second_line_house_2")

    init {
        addChild2(church)
        addChild2(townHall)
        addChild2(house2)
    }
}
