package frontline

import backline.LineHouse
import landscape.LandscapePart
import welrivex.Street
import welrivex.WelriVex

/**
 * The front line of the town's houses, along [street] of [welriVex] (in its display): two houses,
 * the shop (three doors), the cafe and two more houses.
 */
class OverflowMenuViewModel(val welriVex: WelriVex, val street: Street) : LandscapePart() {
    val house1 = LineHouse("house1")
    val house2 = LineHouse("house2")
    val shop = LineHouse("shop")
    val cafe = LineHouse("cafe")
    val house3 = LineHouse("house3")
    val house4 = LineHouse("house4")

    init {
        for (house in arrayOf(house1, house2, shop, cafe, house3, house4)) addChild2(house)
    }
}
